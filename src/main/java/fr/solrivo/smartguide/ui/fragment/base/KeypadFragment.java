/*
 * Provides a numeric keypad screen styled by a ViewControllerDescription passed in the fragment
 * arguments under "extra_view_controller". onCreateView inflates the layout, then initContentViews
 * collects the digit, OK and delete buttons, and initDesign styles and wires them and resets the
 * input and feedback text. That order matters because initDesign walks the list that
 * initContentViews builds. Every key press goes through onClick, which edits the string held in
 * the pad_input view and hands the result to a subclass: onButtonOkClick for OK, onButtonClick for
 * everything else.
 */
package fr.solrivo.smartguide.ui.fragment.base;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.data.structure.ViewControllerDescription;
import fr.solrivo.smartguide.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses supply the two callbacks and decide what an entered number means; the pad_input text
 * view is the only store of the typed digits.
 */
public abstract class KeypadFragment extends BaseFragment implements View.OnClickListener {

    private String TAG = "KeypadFragment";

    /**
     * Holds the ten digit keys in the order 1 to 9 then 0, followed by the OK key; it is built
     * only when a view controller argument is present.
     */
    protected List<Button> buttonList;
    protected ImageButton buttonDelete;

    /**
     * Looked up again from view in initDesign and at the start of every onClick.
     */
    protected TextView textInputView, textFeedbackView;

    /**
     * Feedback strings; initDesign replaces these defaults with localized resources when a view
     * controller is present.
     */
    protected String TEXT_NO_MATCH = "no match";

    protected String TEXT_NO_INPUT = "no input";

    /**
     * Root of the inflated fragment_keypad layout; every view lookup in this class goes through
     * it.
     */
    protected View view;

    protected ViewControllerDescription viewController;

    /**
     * Colour defaults as hex strings for Color.parseColor; initDesign overwrites each one with the
     * matching view controller description value when that value is non-null.
     */
    protected String COLOR_TEXT_ENABLED = "#FFFFFF";

    protected String COLOR_TEXT_DISABLED = "#999999";

    protected String COLOR_TEXT_BUTTON_DELETE = "#999999";

    protected String COLOR_TEXT_ENABLE_BUTTON_OK = "#999999";

    protected String BACKGROUND_BUTTON = "#999999";

    protected String BACKGROUND_BUTTON_OK = "#ABCABC";

    protected String BACKGROUND_BUTTON_DELETE = "#555555";

    protected String BACKGROUND_COLOR = "#FFFFFF";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.fragment_keypad, container, false);

        // initContentViews must run first: it fills buttonList and buttonDelete, which initDesign
        // styles and wires.
        initContentViews();
        initDesign(this.getClass().getName());

        return view;
    }


    @Override
    protected void initContentViews() {
        // Without arguments, viewController keeps its current value and no buttons are collected.
        Bundle bundle = getArguments();

        if (bundle != null) {
            viewController = (ViewControllerDescription) bundle.getSerializable("extra_view_controller");

        }

        if (viewController != null) {
            Button button1 = view.findViewById(R.id.pad_1);
            Button button2 = view.findViewById(R.id.pad_2);
            Button button3 = view.findViewById(R.id.pad_3);
            Button button4 = view.findViewById(R.id.pad_4);
            Button button5 = view.findViewById(R.id.pad_5);
            Button button6 = view.findViewById(R.id.pad_6);
            Button button7 = view.findViewById(R.id.pad_7);
            Button button8 = view.findViewById(R.id.pad_8);
            Button button9 = view.findViewById(R.id.pad_9);
            Button button0 = view.findViewById(R.id.pad_0);
            Button buttonOk = view.findViewById(R.id.pad_ok);
            buttonDelete = view.findViewById(R.id.pad_delete);


            // The OK key starts disabled, so Android delivers no clicks from it until it is
            // enabled.
            buttonOk.setEnabled(false);

            buttonList = new ArrayList<>();

            buttonList.add(button1);
            buttonList.add(button2);
            buttonList.add(button3);
            buttonList.add(button4);
            buttonList.add(button5);
            buttonList.add(button6);
            buttonList.add(button7);
            buttonList.add(button8);
            buttonList.add(button9);
            buttonList.add(button0);
            buttonList.add(buttonOk);
        }

    }

    @Override
    protected void initDesign(String className) {

        // Arguments are read again here, so viewController is set even if this method runs on its
        // own.
        Bundle bundle = getArguments();
        if (bundle != null) {
            viewController = (ViewControllerDescription) bundle.getSerializable("extra_view_controller");
        }

        if (viewController != null) {
            // Description keys are string resources resolved through resourceString; a missing
            // entry leaves the default in place.
            if (viewController.getDescription(resourceString(R.string.keypad_background_color)) != null) {
                BACKGROUND_COLOR = (String) viewController.getDescription(resourceString(R.string.keypad_background_color));
            }
            // Applied whether or not the key was present, so the default white is used as a
            // fallback; an unparseable colour string makes Color.parseColor throw
            // IllegalArgumentException.
            view.setBackgroundColor(Color.parseColor(BACKGROUND_COLOR));


            if (viewController.getDescription(resourceString(R.string.keypad_color_text_enabled)) != null) {
                COLOR_TEXT_ENABLED = (String) viewController.getDescription(resourceString(R.string.keypad_color_text_enabled));
            }
            if (viewController.getDescription(resourceString(R.string.keypad_color_text_disabled)) != null) {
                COLOR_TEXT_DISABLED = (String) viewController.getDescription(resourceString(R.string.keypad_color_text_disabled));
            }

            if (viewController.getDescription(resourceString(R.string.keypad_background_button)) != null) {
                BACKGROUND_BUTTON = (String) viewController.getDescription(resourceString(R.string.keypad_background_button));
            }
            if (viewController.getDescription(resourceString(R.string.keypad_background_button_ok)) != null) {
                BACKGROUND_BUTTON_OK = (String) viewController.getDescription(resourceString(R.string.keypad_background_button_ok));
            }
            if (viewController.getDescription(resourceString(R.string.keypad_background_button_delete)) != null) {
                BACKGROUND_BUTTON_DELETE = (String) viewController.getDescription(resourceString(R.string.keypad_background_button_delete));
            }

            if (viewController.getDescription(resourceString(R.string.keypad_color_text_enabled_button_ok)) != null) {
                COLOR_TEXT_ENABLE_BUTTON_OK = (String) viewController.getDescription(resourceString(R.string.keypad_color_text_enabled_button_ok));
            }
            if (viewController.getDescription(resourceString(R.string.keypad_color_text_button_delete)) != null) {
                COLOR_TEXT_BUTTON_DELETE = (String) viewController.getDescription(resourceString(R.string.keypad_color_text_button_delete));
            }

            TEXT_NO_MATCH = getString(R.string.KEYPAD_NO_MATCH);
            TEXT_NO_INPUT = getString(R.string.KEYPAD_NO_INPUT);

            textInputView = view.findViewById(R.id.pad_input);
            if (textInputView != null) {
                if (viewController.getDescription(resourceString(R.string.keypad_color_input_text)) != null) {
                    textInputView.setTextColor(Color.parseColor((String) viewController.getDescription(resourceString(R.string.keypad_color_input_text))));
                }
                if (viewController.getDescription(resourceString(R.string.keypad_size_input_text)) != null) {
                    // The stored size must be an Integer because of the cast, and is multiplied by
                    // Utils.getDp before setTextSize; a stored 20 becomes 20 times that factor.
                    textInputView.setTextSize((int) viewController.getDescription(resourceString(R.string.keypad_size_input_text)) * Utils.getDp(getActivity()));
                }
            }

            textFeedbackView = view.findViewById(R.id.pad_feedback);
            if (textFeedbackView != null) {
                if (viewController.getDescription(resourceString(R.string.keypad_color_feedback_text)) != null) {
                    textFeedbackView.setTextColor(Color.parseColor((String) viewController.getDescription(resourceString(R.string.keypad_color_feedback_text))));
                }
                // The font name must be non-null and non-empty before it is resolved through
                // assetManager.
                if (viewController.getDescription(resourceString(R.string.keypad_font_feedback_text)) != null && !viewController.getDescription(resourceString(R.string.keypad_font_feedback_text)).equals("")) {
                    textFeedbackView.setTypeface(assetManager.getTypeFace((String) viewController.getDescription(resourceString(R.string.keypad_font_feedback_text))));
                }
            }
        }


        //Initialize every buttons in the list
        for (Button b : buttonList) {
            // This loop needs buttonList, which exists only after initContentViews found a view
            // controller; every key, OK included, routes clicks to onClick and gets the enabled
            // text colour in bold.
            b.setOnClickListener(this);
            b.setTextColor(Color.parseColor(COLOR_TEXT_ENABLED));
            b.setTypeface(b.getTypeface(), Typeface.BOLD);

            // The OK key uses fixed state colours, while the digit keys take BACKGROUND_BUTTON
            // with the same second colour.
            if (b.getId() == R.id.pad_ok) {
                b.setBackground(Utils.getIconStateList("#777777", "#dddddd", assetManager));
            } else {
                b.setBackground(Utils.getIconStateList(BACKGROUND_BUTTON, "#dddddd", assetManager));

            }
        }

        // The delete key is an ImageButton, so it gets an asset drawable instead of text, plus its
        // own background colour.
        buttonDelete.setImageDrawable(assetManager.getDrawable("delete.png"));
        buttonDelete.setBackground(Utils.getIconStateList(BACKGROUND_BUTTON_DELETE, "#dddddd", assetManager));
        buttonDelete.setAdjustViewBounds(true);
        buttonDelete.setOnClickListener(this);

        textInputView = view.findViewById(R.id.pad_input);
        // Every initDesign call starts with an empty input and the no-input prompt.
        textInputView.setText("");

        textFeedbackView = view.findViewById(R.id.pad_feedback);
        textFeedbackView.setText(TEXT_NO_INPUT);

    }

    @Override
    public void onClick(View view) {
        // The parameter shadows the field view, so the layout root is reached through this.view.
        textInputView = this.view.findViewById(R.id.pad_input);
        textFeedbackView = this.view.findViewById(R.id.pad_feedback);


        String currentInput = textInputView.getText().toString();


        // Digits are appended only while the input is shorter than 9 characters, capping it at 9:
        // 12345678 plus 9 becomes 123456789, and a further digit is ignored. Delete and OK are
        // handled below at any length.
        if (currentInput.length() < 9) {

            if (view.getId() == R.id.pad_1) {
                textInputView.setText(currentInput+"1");

            } else if (view.getId() == R.id.pad_2) {
                textInputView.setText(currentInput+"2");

            } else if (view.getId() == R.id.pad_3) {
                textInputView.setText(currentInput+"3");


            } else if (view.getId() == R.id.pad_4) {
                textInputView.setText(currentInput+"4");

            } else if (view.getId() == R.id.pad_5) {
                textInputView.setText(currentInput+"5");

            } else if (view.getId() == R.id.pad_6) {
                textInputView.setText(currentInput+"6");

            } else if (view.getId() == R.id.pad_7) {
                textInputView.setText(currentInput+"7");

            } else if (view.getId() == R.id.pad_8) {
                textInputView.setText(currentInput+"8");

            } else if (view.getId() == R.id.pad_9) {
                textInputView.setText(currentInput+"9");

            } else if (view.getId() == R.id.pad_0) {
                textInputView.setText(currentInput+"0");
            }
        }

        boolean isValidation = false;

        // Delete drops the last character and does nothing on empty input; either way it reports
        // through onButtonClick.
        if (view.getId() == R.id.pad_delete) {
            if (currentInput.length() > 0) {
                textInputView.setText(currentInput.substring(0, currentInput.length() - 1));

            }

        } else if (view.getId() == R.id.pad_ok) {
            isValidation = true;
        }


        // Read back after editing so the callbacks receive the updated text; for example, 12
        // followed by delete passes 1.
        currentInput = textInputView.getText().toString();

        if (isValidation) {
            onButtonOkClick(currentInput);
        } else {
            onButtonClick(currentInput);
        }
    }

    /**
     * Called after a digit or delete press with the input as it now stands, including when a digit
     * was rejected at the 9-character limit.
     */
    protected abstract void onButtonClick(String input);

    /**
     * Called for the OK key with the current input, which may be empty.
     */
    protected abstract void onButtonOkClick(String input);

}
