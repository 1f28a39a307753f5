/*
 * Describes one view controller of the app structure: an index, an action and a map of described
 * values whose keys come from string resources. The accessors read that map. The child and
 * right-action lookups turn stored indexes into other descriptions by resolving them against the
 * AppStructure singleton.
 */
package fr.solrivo.smartguide.data.structure;

import android.content.Context;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import fr.solrivo.smartguide.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ViewControllerDescription implements Serializable {
    public int idx;
    public String action;
    public HashMap<String,Object> descriptions;
    private String TAG = "ViewControllerDescription";

    /**
     * Linear scan over the keys; null means the key is absent or mapped to null.
     */
    public Object getDescription(String description) {
        for (String key : descriptions.keySet()) {
            Object value = descriptions.get(key);
            if (key.equals(description))
                return value;
        }
        return null;
    }
    public String getTitle(Context ctx){
        // The key text comes from the context's resources; a non-String value makes the cast throw
        // ClassCastException.
        return (String)getDescription(ctx.getResources().getString(R.string.default_title));
    }
    public String getTabTitle(Context ctx){
        return (String)getDescription(ctx.getResources().getString(R.string.default_tab_title));
    }

    public String getIconFile(Context ctx){
        return (String)getDescription(ctx.getResources().getString(R.string.default_tab_icon));
    }
    public String getSelectedIconFile(Context ctx){
        return (String)getDescription(ctx.getResources().getString(R.string.selected_tab_icon));
    }
    public String getAction(){
        return action;
    }
    public int getIdx(){return idx;}
    public ViewControllerDescription getRightActionViewController(Context ctx){
        int actionViewControllerRef;
        /*on recupere l'id view cont associé à la balise d'ouverture de ce view cont*/
        if (getDescription(ctx.getResources().getString(R.string.default_right_action_id))!=null)
        {
            // The stored value must be an Integer for this cast to unbox it; any other boxed type
            // throws ClassCastException.
            actionViewControllerRef = (int)getDescription(ctx.getResources().getString(R.string.default_right_action_id));
            /*on récupère le view cont correspondant à cet id*/
            return AppStructure.getInstance().getViewControllerDescription(actionViewControllerRef);
        }
        return null;
    }
    public List<ViewControllerDescription> getOrderedViewControllerChildren(Context ctx){
        List<ViewControllerDescription> viewControllerDescriptionList = new ArrayList<ViewControllerDescription>();
        List<Integer> orderedIds;
        // The description holds the child indexes in display order; an absent key leaves the
        // returned list empty rather than null.
        orderedIds = (List<Integer>)getDescription(ctx.getResources().getString(R.string.default_view_controllers));
        if (orderedIds!=null)
        {
            for(int id : orderedIds)
            {
                // Ids with no matching description are skipped, and an id matched by several
                // descriptions adds the looked-up description once per match. Example: ids [3, 1]
                // yield the descriptions for 3 then 1.
                for (ViewControllerDescription vcd : AppStructure.getInstance().getViewControllerDescriptions())
                {
                    if (vcd.getIdx()==id)
                    {
                        viewControllerDescriptionList.add(AppStructure.getInstance().getViewControllerDescription(id));
                    }
                }
            }

        }
        return viewControllerDescriptionList;
    }
    public List<String> getChildrenIcons(Context ctx){

        List<String> childrenIcons = new ArrayList<String>();
        List<ViewControllerDescription> children = getOrderedViewControllerChildren(ctx);
        if (children!=null)
        {
            for (ViewControllerDescription viewcontDescription : children)
            {
                // Entries may be null when a child has no icon key, which keeps positions aligned
                // with the children list.
                childrenIcons.add(viewcontDescription.getIconFile(ctx));
            }
        }
        return childrenIcons;
    }

    @Override
    public String toString() {
        String buffer = "";
        buffer += "idx = " + idx + "\n";
        buffer += "action = " + action + "\n";
        for (Object key : descriptions.keySet()) {
            Object value = descriptions.get(key);
            buffer += "descriptions : K = "+key+" / V = "+value+"\n";
        }
        return buffer;
    }
    /**
     * Serializes with a new Jackson ObjectMapper; on failure the stack trace is printed and null
     * is returned.
     */
    public String toJson(){

        ObjectMapper objectMapper = new ObjectMapper();

        String result = null;
        try {
            result = objectMapper.writeValueAsString(this);

        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        return result;
    }
}
