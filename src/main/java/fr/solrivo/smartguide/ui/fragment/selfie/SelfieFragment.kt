/*
 * Runs a camera screen that takes or imports a photo, lays an optional filter image over it, and
 * lets the user save it to the media store or share it. The fragment binds itself to a
 * SelfiePresenter in onCreate and serves as its view through PresenterInterface. Fotoapparat
 * drives the preview: it is built in onCreateView, started in onResume once cameraInitialized is
 * set, and stopped in onPause and onDestroy. A captured or gallery bitmap goes through loadImage
 * into currentImage, which swaps camera controls for edit controls. setFilter fills currentFilter,
 * save and share merge the two through the presenter, and permission answers resume the waiting
 * action by request code.
 */
package fr.solrivo.smartguide.ui.fragment.selfie

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import fr.solrivo.smartguide.R
import fr.solrivo.smartguide.application.MainApp
import fr.solrivo.smartguide.data.structure.ViewControllerDescription
import fr.solrivo.smartguide.ui.fragment.base.BaseFragment
import fr.solrivo.smartguide.utils.Image
import fr.solrivo.smartguide.utils.assets.SMAAssetManager

import io.fotoapparat.Fotoapparat
import io.fotoapparat.configuration.CameraConfiguration
import io.fotoapparat.selector.autoFlash
import io.fotoapparat.selector.back
import io.fotoapparat.selector.front
import io.fotoapparat.selector.off
import io.fotoapparat.view.CameraView

import java.io.File
import java.io.FileInputStream
import java.io.InputStream

import org.slf4j.LoggerFactory

/**
 * Most show and hide callbacks wrap their view work in runOnUiThread, so a caller on another
 * thread can use them, but each needs the fragment attached because it calls activity!!.
 */
class SelfieFragment : BaseFragment(), SelfiePresenter.PresenterInterface {

    /**
     * Bound in onCreate and unbound in onDestroy, so presenter calls between those two points
     * reach this fragment.
     */
    private val selfiePresenter: SelfiePresenter = SelfiePresenter()
    /**
     * 0 means the back camera and 1 the front one. The switch button toggles it, and the capture
     * callback reads it to decide whether to mirror the photo.
     */
    var cameraState = 0
    /**
     * 0 means flash off and 1 means auto flash. Only the light button changes it.
     */
    private var lightState = 0
    /**
     * 0 means the current image has not been saved yet, and 1 means it has, which turns save into
     * a no-op and shows the done icon. Gallery images start at 1. Close and hideEditControls reset
     * it to 0.
     */
    private var saveState = 0
    /**
     * Set by initContentViews when the view controller supplies an image mask name. onCreateView
     * then applies that filter at once.
     */
    private var monoFilter = false
    /**
     * True while a non-zero filter is applied. It keeps the filter button in its selected look
     * after the panel closes.
     */
    private var filterSelected = false
    /**
     * Set only once the camera permission is known to be granted. onResume starts the camera only
     * when it is true.
     */
    private var cameraInitialized = false
    /**
     * Lets showFilters act as a toggle between the open and closed panel layouts.
     */
    private var filtersOpened = false
    /**
     * The photo or gallery bitmap being edited. It is null while the live camera is shown, and
     * save and share dereference it with !!.
     */
    private var currentImage: Bitmap? = null
    /**
     * Bitmap of the chosen overlay. Null means no filter, and save and share then use the plain
     * image.
     */
    private var currentFilter: Bitmap? = null
    /**
     * Expected in the form "<text>_<number>.<ext>". onCreateView parses the number out of it.
     */
    private var imageMaskName: String? = null
    private var viewController: ViewControllerDescription? = null
    private lateinit var galleryButton: ImageView
    private lateinit var switchButton: ImageView
    private lateinit var lightButton: ImageView
    private lateinit var pictureButton: ImageView
    private lateinit var filtersButton: ImageView
    private lateinit var closeButton: ImageView
    private lateinit var saveButton: ImageView
    private lateinit var shareButton: ImageView
    private lateinit var picturePreview: ImageView
    private lateinit var filterPreview: ImageView
    private lateinit var loader: ProgressBar
    private lateinit var saveLoader: ProgressBar
    private lateinit var cameraView: CameraView
    private lateinit var permissionView: RelativeLayout
    private lateinit var filtersView: LinearLayout
    private lateinit var filtersRecycler: RecyclerView
    private lateinit var filtersLayoutManager: LinearLayoutManager
    private lateinit var filtersAdapter: SelfieAdapter
    /**
     * filtersDrawables and filtersDrawablesId are parallel lists: entry i holds a thumbnail and
     * its filter id, with 0 for the empty filter or an id that cannot be parsed.
     */
    private var filtersDrawables = ArrayList<Drawable>()
    private var filtersDrawablesId = ArrayList<Int>()
    lateinit var fotoapparat: Fotoapparat
    /**
     * Each storage request code tells onRequestPermissionsResult which action to resume once
     * access is granted.
     */
    private val CAMERA_PERMISSION_REQUEST_CODE = 40
    private val STORAGE_PERMISSION_GALLERY_REQUEST_CODE = 41
    private val STORAGE_PERMISSION_SHARE_REQUEST_CODE = 42
    private val STORAGE_PERMISSION_SAVE_REQUEST_CODE = 43

    /**
     * Binding here, before onCreateView, means the presenter already has its view when init is
     * called there.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        selfiePresenter.bind(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val view = inflater.inflate(R.layout.fragment_selfie_new, container, false)

        // Reads the arguments first, so monoFilter and imageMaskName are set before the
        // mono-filter block below checks them. No view has been looked up yet at this point, so it
        // must not touch views.
        initContentViews()

        // Base configuration with flash off. The switch listener passes it unchanged, and the
        // light listener sends copies that differ only in flash mode.
        val cameraConfiguration = CameraConfiguration(
            flashMode = off()
        )

        loader = view.findViewById(R.id.selfie_loader)
        galleryButton = view.findViewById(R.id.selfie_button_gallery)
        switchButton = view.findViewById(R.id.selfie_button_switch)
        lightButton = view.findViewById(R.id.selfie_button_light)
        pictureButton = view.findViewById(R.id.selfie_button_take_photo)
        filtersButton = view.findViewById(R.id.selfie_button_filters)

        closeButton = view.findViewById(R.id.selfie_button_close)
        saveButton = view.findViewById(R.id.selfie_button_save)
        shareButton = view.findViewById(R.id.selfie_button_share)

        saveLoader = view.findViewById(R.id.selfie_save_loader)

        picturePreview = view.findViewById(R.id.selfie_picture_preview)

        cameraView = view.findViewById(R.id.selfie_camera_view)

        permissionView = view.findViewById(R.id.selfie_permission_denied_view)

        loader.indeterminateDrawable.setColorFilter(
            0xFFFFFF,
            android.graphics.PorterDuff.Mode.ADD
        )

        // Created before onResume, which starts it. onPause, onResume and onDestroy all assume it
        // exists.
        fotoapparat = Fotoapparat(activity!!.applicationContext, cameraView)

        filtersView = view.findViewById(R.id.selfie_filters_view)
        filterPreview = view.findViewById(R.id.selfie_filter_preview)
        filtersRecycler = view.findViewById(R.id.selfie_filters_recycler)

        selfiePresenter.init()

        // On API 23 and above, read access is checked at run time. If it is missing, the load is
        // retried from onRequestPermissionsResult under the gallery request code.
        galleryButton.setOnClickListener {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (context?.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    selfiePresenter.loadImageFromGallery()
                }
                else {
                    requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), STORAGE_PERMISSION_GALLERY_REQUEST_CODE)
                }
            }
            else {
                selfiePresenter.loadImageFromGallery()
            }
        }

        // Plays the rotate animation and toggles cameraState between 0 (back) and 1 (front).
        switchButton.setOnClickListener {
            val rotation = AnimationUtils.loadAnimation(
                activity!!.applicationContext,
                R.anim.rotate
            )
            switchButton.startAnimation(rotation)
            if (cameraState == 0) {
                fotoapparat.switchTo(front(), cameraConfiguration)
                cameraState = 1
            }
            else {
                fotoapparat.switchTo(back(), cameraConfiguration)
                cameraState = 0
            }
        }

        // Toggles between auto flash and flash off, keeping lightState and the button icon in
        // step.
        lightButton.setOnClickListener {
            if (lightState == 0) {
                fotoapparat.updateConfiguration(cameraConfiguration.copy(
                    flashMode = autoFlash()
                ))
                lightButton.setImageResource(R.drawable.selfie_light_selected)
                lightState = 1
            }
            else {
                fotoapparat.updateConfiguration(cameraConfiguration.copy(
                    flashMode = off()
                ))
                lightButton.setImageResource(R.drawable.selfie_light)
                lightState = 0
            }
        }

        // The capture runs asynchronously. The loader is shown first and is hidden either by
        // loadImage or by the null branch below.
        pictureButton.setOnClickListener {
            showLoader()
            fotoapparat
                .takePicture()
                .toBitmap()
                .whenAvailable { photo ->
                    // A failed capture gives null: the loader goes and the camera stays on.
                    if (photo == null) {
                        hideLoader()
                        return@whenAvailable
                    }
                    // The photo is first turned upright by the negative of its reported rotation,
                    // so rotationDegrees 90 gives postRotate(-90). A front-camera shot is also
                    // flipped on the y axis before that rotation, since preScale applies first.
                    val matrix = Matrix().apply {
                        postRotate(-photo.rotationDegrees.toFloat())
                        if (cameraState == 1) {
                            preScale(1f, -1f)
                        }
                    }
                    // Builds a new bitmap through the matrix with filtering on. With a 90 degree
                    // rotation, a 4000x3000 source comes out as 3000x4000.
                    val bmp = Bitmap.createBitmap(
                        photo.bitmap, 0, 0, photo.bitmap.width, photo.bitmap.height, matrix, true
                    )

                    loadImage(bmp)
                }
        }

        // Applies the mask filter from the arguments. For "mask_3.png", splitting on "_" gives
        // ["mask", "3.png"], and splitting that second piece on "." gives "3", so setFilter(3)
        // runs. The second piece must hold a number before its first dot, or toInt throws.
        if (monoFilter && imageMaskName != null) {
            // A limit of 0 means the split has no limit, so every underscore splits the name.
            val fileName = Regex("_").split(imageMaskName!!, 0)
            val fileNameSplit = fileName[1].split(".")
            val fileNameFinal = fileNameSplit[0].toInt()

            setFilter(fileNameFinal)
        }

        filtersButton.setOnClickListener {
            showFilters()
        }

        // Goes back to the live camera and drops the image. currentFilter is kept, so the chosen
        // overlay stays on for the next shot.
        closeButton.setOnClickListener {
            hideEditControls()
            showCameraControls()
            picturePreview.visibility = View.GONE
            currentImage = null
            saveState = 0
        }

        // Asks for write and read access together. In onRequestPermissionsResult, only the first
        // result (write) decides whether save runs.
        saveButton.setOnClickListener {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (context?.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    save()
                }
                else {
                    requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE), STORAGE_PERMISSION_SAVE_REQUEST_CODE)
                }
            }
            else {
                save()
            }
        }

        // The same pattern as save, but read access comes first, so only the read result decides
        // whether share runs.
        shareButton.setOnClickListener {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (context?.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    share()
                }
                else {
                    requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE), STORAGE_PERMISSION_SHARE_REQUEST_CODE)
                }
            }
            else {
                share()
            }
        }

        // loadFilters replaces filtersDrawables and filtersDrawablesId with new lists. It must run
        // before the adapter is built so the adapter receives the filled lists.
        loadFilters()
        // Horizontal strip of filter thumbnails.
        filtersLayoutManager = LinearLayoutManager(activity!!.applicationContext, LinearLayoutManager.HORIZONTAL,false)
        filtersAdapter = SelfieAdapter(filtersDrawables, filtersDrawablesId, this)
        filtersRecycler.setHasFixedSize(true)
        filtersRecycler.layoutManager = filtersLayoutManager
        filtersRecycler.adapter = filtersAdapter

        return view
    }

    /**
     * Unbinds the presenter before the camera is stopped.
     */
    override fun onDestroy() {
        super.onDestroy()
        selfiePresenter.unbind()
        fotoapparat.stop()
    }

    /**
     * The permission is checked on every start, so access granted in system settings later is
     * picked up on the next return to this screen.
     */
    override fun onStart() {
        super.onStart()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // When the permission is missing, the camera is allowed in onRequestPermissionsResult
            // instead. onResume, which follows, starts it.
            if (context?.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
                requestPermissions(
                    arrayOf(Manifest.permission.CAMERA),
                    CAMERA_PERMISSION_REQUEST_CODE
                )
            }
            else {
                cameraInitialized = true
            }
        }
        else {
            cameraInitialized = true
        }
    }

    /**
     * Releases the camera whenever the fragment leaves the foreground. onResume starts it again.
     */
    override fun onPause() {
        super.onPause()
        fotoapparat.stop()
    }

    override fun onResume() {
        super.onResume()
        // Only start once the permission is known to be granted, so the camera is never opened
        // before it is.
        if (cameraInitialized) {
            fotoapparat.start()
        }
    }


    /**
     * Each branch reads only grantResults[0]. An empty result array, as from a cancelled request,
     * is treated as a refusal.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == CAMERA_PERMISSION_REQUEST_CODE) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The answer mostly comes before onResume, which then starts the camera
                if (isResumed) fotoapparat.start()
                cameraInitialized = true
            }
            else {
                // cameraInitialized stays false, so onResume will not start the camera while the
                // denial screen is shown.
                permissionView.visibility = View.VISIBLE
            }
        }

        if (requestCode == STORAGE_PERMISSION_GALLERY_REQUEST_CODE) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                selfiePresenter.loadImageFromGallery()
            }
            else {
                val toast = Toast.makeText(activity!!.applicationContext, "You must accept to give access to the phone storage in order to load an image", Toast.LENGTH_LONG)
                toast.show()
            }
        }

        if (requestCode == STORAGE_PERMISSION_SHARE_REQUEST_CODE) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                share()
            }
            else {
                val toast = Toast.makeText(activity!!.applicationContext, "You must accept to give access to the phone storage in order to load the image", Toast.LENGTH_LONG)
                toast.show()
            }
        }

        if (requestCode == STORAGE_PERMISSION_SAVE_REQUEST_CODE) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                save()
            }
            else {
                val toast = Toast.makeText(activity!!.applicationContext, "You must accept to give access to the phone storage in order to save the image", Toast.LENGTH_LONG)
                toast.show()
            }
        }
    }

    /**
     * When arguments exist, they must hold a ViewControllerDescription under
     * "extra_view_controller", because the non-null cast fails on a missing entry.
     */
    override fun initContentViews() {
        this.arguments?.let {
            viewController = it.getSerializable("extra_view_controller") as ViewControllerDescription
        }

        this.viewController?.let {
            // The lookup key comes from a string resource. Any non-null value switches the screen
            // to the single preset filter.
            val imageMaskName = it.getDescription(resourceString(R.string.image_mask_name))
            if (imageMaskName != null) {
                this.imageMaskName = imageMaskName as String
                this.monoFilter = true
            }
        }
    }

    override fun initDesign(classPath: String) {
        TODO("Not yet implemented")
    }

    override fun hideLoader() {
        activity!!.runOnUiThread {
            loader.visibility = View.GONE
        }
    }

    override fun showLoader() {
        activity!!.runOnUiThread {
            loader.visibility = View.VISIBLE
        }
    }

    /**
     * Also collapses the filter panel through hideFilters, so the panel never stays open over an
     * image being edited.
     */
    override fun hideCameraControls() {
        activity!!.runOnUiThread {
            switchButton.visibility = View.GONE
            lightButton.visibility = View.GONE
            pictureButton.visibility = View.GONE
            galleryButton.visibility = View.GONE
            filtersButton.visibility = View.GONE
            hideFilters()
            filtersOpened = false
        }
    }

    override fun showCameraControls() {
        activity!!.runOnUiThread {
            switchButton.visibility = View.VISIBLE
            lightButton.visibility = View.VISIBLE
            pictureButton.visibility = View.VISIBLE
            galleryButton.visibility = View.VISIBLE
            filtersButton.visibility = View.VISIBLE
        }
    }

    /**
     * Resetting the icon and saveState here means the next image starts out unsaved.
     */
    override fun hideEditControls() {
        activity!!.runOnUiThread {
            closeButton.visibility = View.GONE
            saveButton.visibility = View.GONE
            shareButton.visibility = View.GONE
            saveButton.setImageResource(R.drawable.selfie_save)
            saveState = 0
        }
    }

    /**
     * The done icon appears only when saveState is 1. galleryResult sets that before calling
     * loadImage, so imported images show as already saved.
     */
    override fun showEditControls() {
        activity!!.runOnUiThread {
            closeButton.visibility = View.VISIBLE
            shareButton.visibility = View.VISIBLE
            saveButton.visibility = View.VISIBLE
            if (saveState == 1) {
                saveButton.setImageResource(R.drawable.selfie_save_done)
            }
        }
    }

    /**
     * Called from the capture callback and from galleryResult. The preview bitmap is set directly,
     * while the loader and control changes go through runOnUiThread.
     */
    override fun loadImage(bitmap: Bitmap) {
        currentImage = bitmap
        picturePreview.setImageBitmap(bitmap)
        picturePreview.visibility = View.VISIBLE
        hideLoader()
        hideCameraControls()
        showEditControls()
    }

    /**
     * Toggles the filter panel. The bottomMargin values are in pixels: open raises the capture
     * button to 300 and the other buttons to 350 so they sit above the panel, and closed restores
     * 32 and 64.
     */
    override fun showFilters() {
        val takePictureLP = pictureButton.layoutParams as ConstraintLayout.LayoutParams
        val galleryLP = galleryButton.layoutParams as ConstraintLayout.LayoutParams
        val lightLP = lightButton.layoutParams as ConstraintLayout.LayoutParams
        val switchLP = switchButton.layoutParams as ConstraintLayout.LayoutParams
        val filterLP = filtersButton.layoutParams as ConstraintLayout.LayoutParams

        if (filtersOpened) {
            takePictureLP.bottomMargin = 32
            galleryLP.bottomMargin = 64
            lightLP.bottomMargin = 64
            switchLP.bottomMargin = 64
            filterLP.bottomMargin = 64

            filtersView.visibility = View.GONE
            // On close, the plain icon comes back only when no filter is applied, so the selected
            // icon keeps marking an active filter.
            if (!filterSelected) {
                filtersButton.setImageResource(R.drawable.selfie_filter)
            }
            filtersOpened = false
        }
        else {
            takePictureLP.bottomMargin = 300
            galleryLP.bottomMargin = 350
            lightLP.bottomMargin = 350
            switchLP.bottomMargin = 350
            filterLP.bottomMargin = 350

            filtersView.visibility = View.VISIBLE
            filtersButton.setImageResource(R.drawable.selfie_filter_selected)
            filtersOpened = true
        }
        // The margins were changed in place on the existing LayoutParams objects, so each button
        // needs requestLayout for the new margins to take effect.
        pictureButton.requestLayout()
        galleryButton.requestLayout()
        lightButton.requestLayout()
        switchButton.requestLayout()
        filtersButton.requestLayout()
    }

    /**
     * Restores the closed layout without checking filtersOpened, and always resets the icon, even
     * while a filter is applied.
     */
    fun hideFilters() {
        val takePictureLP = pictureButton.layoutParams as ConstraintLayout.LayoutParams
        val galleryLP = galleryButton.layoutParams as ConstraintLayout.LayoutParams
        val lightLP = lightButton.layoutParams as ConstraintLayout.LayoutParams
        val switchLP = switchButton.layoutParams as ConstraintLayout.LayoutParams
        val filterLP = filtersButton.layoutParams as ConstraintLayout.LayoutParams

        takePictureLP.bottomMargin = 32
        galleryLP.bottomMargin = 64
        lightLP.bottomMargin = 64
        switchLP.bottomMargin = 64
        filterLP.bottomMargin = 64

        filtersView.visibility = View.GONE
        filtersButton.setImageResource(R.drawable.selfie_filter)
        filtersOpened = false
    }

    /**
     * saveState is set to 1 because the picture already comes from the device gallery, so save
     * does nothing and the done icon shows.
     */
    fun galleryResult(data: Intent) {
        saveState = 1
        val bmp = MediaStore.Images.Media.getBitmap(activity!!.contentResolver, data.data)
        loadImage(bmp)
    }

    /**
     * Each call inserts a new copy of the image into MediaStore. The content URI string that comes
     * back is then sent with ACTION_SEND through startActivity, without a chooser wrapper.
     */
    fun share() {
        val shareImage: String?
        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.type = "image/*"
        val path: Uri?
        if (currentFilter != null) {
            shareImage =
                MediaStore.Images.Media.insertImage(activity!!.applicationContext.contentResolver, selfiePresenter.assemblePictureAndFilter(
                    currentImage!!, currentFilter!!), "selfie", null)
        }
        else {
            shareImage =
                MediaStore.Images.Media.insertImage(activity!!.applicationContext.contentResolver, currentImage!!, "selfie", null)
        }
        path = Uri.parse(shareImage)
        intent.putExtra(Intent.EXTRA_STREAM, path)
        activity!!.startActivity(intent)
    }

    /**
     * Runs only while saveState is 0. The steps after the try block run whether or not the insert
     * succeeded, so the done icon and saveState 1 follow either way.
     */
    fun save() {
        if (saveState == 0) {
            saveButton.visibility = View.GONE
            saveLoader.visibility = View.VISIBLE
            saveLoader.indeterminateDrawable.setColorFilter(
                0xFFFFFF,
                android.graphics.PorterDuff.Mode.ADD
            )
            try {
                // Gives a name such as "selfie_123456.jpg", which is used as both the title and
                // the description of the media store entry.
                val filename = String.format("selfie_%d.jpg", System.currentTimeMillis())

                val image: Bitmap = if (currentFilter != null) {
                    selfiePresenter.assemblePictureAndFilter(currentImage!!, currentFilter!!)
                } else {
                    currentImage!!
                }
                val path = MediaStore.Images.Media.insertImage(activity!!.contentResolver, image, filename, filename)
                Uri.parse(path)
            }
            catch (e: Exception) {
                Log.e("Selfie error", e.toString())
                LoggerFactory.getLogger(SelfieFragment::class.java).error("Selfie error: " + e.toString())
            }
            saveLoader.visibility = View.GONE
            saveButton.setImageResource(R.drawable.selfie_save_done)
            saveButton.visibility = View.VISIBLE
            saveState = 1
        }
    }

    /**
     * Draws onto a 1500x2250 (2:3) canvas: first the photo as returned by Image.scaleCropToFit for
     * that size, then the whole filter stretched over the full canvas. A 1000x1500 filter is
     * therefore scaled by 1.5 on both axes.
     */
    fun getImageWithFilter(): Bitmap {
        val imgWithFilterBmp = Bitmap.createBitmap(1500, 2250, Bitmap.Config.ARGB_8888)
        val imgWithFilter = Canvas(imgWithFilterBmp)

        imgWithFilter.drawBitmap(Image.scaleCropToFit(currentImage!!, 1500, 2250), 0f, 0f, null)
        val dst = Rect(0, 0, 1500, 2250)
        val w = currentFilter!!.width
        val h = currentFilter!!.height
        val src = Rect(0, 0, w, h)
        imgWithFilter.drawBitmap(currentFilter!!, src, dst, null)

        return imgWithFilterBmp
    }

    /**
     * Rebuilds both thumbnail lists from scratch. With isTwoStep set, it reads the current package
     * folder in external private storage. Otherwise, it reads the root of the app assets.
     */
    fun loadFilters() {
        filtersDrawables = arrayListOf()
        filtersDrawablesId = arrayListOf()

        if (MainApp.getInstance().isTwoStep) {
            val files: Array<File>?
            val manager = SMAAssetManager(this.activity!!.applicationContext)
            val filePath = manager.getExternalPrivateStorageSuffix() + MainApp.getInstance().currentPackageHash
            val initFile = File(filePath)
            // listFiles gives null when the folder is missing or is not a directory. The panel
            // then stays empty.
            files = initFile.listFiles()
            if (files != null) {
                // File sorts by path text, so "filter_empty" comes before any "filter_thumbnail_",
                // and "filter_thumbnail_10" comes before "filter_thumbnail_2".
                files.sort()
                for (file in files) {
                    // Names are matched by substring, so any file whose name contains either
                    // marker becomes a thumbnail.
                    if (file.name.contains("filter_thumbnail_") || file.name.contains("filter_empty")) {
                        val filePathFilter = manager.getExternalPrivateStorageSuffix() + MainApp.getInstance().currentPackageHash + "/" + file.name
                        val filterFile = File(filePathFilter)
                        val drawable = Drawable.createFromStream(FileInputStream(filterFile), file.name)
                        filtersDrawables.add(drawable)
                        addDrawableId(file.name)
                    }
                }
            }
        }
        else {
            // list("") returns the root of the assets. Unlike the storage branch, these names are
            // not sorted here.
            val assetFiles = this.activity!!.assets.list("")!!
            for (file in assetFiles) {
                if (file.contains("filter_thumbnail_") || file.contains("filter_empty")) {
                    val iStream: InputStream = this.activity!!.assets.open(file)
                    val drawable = Drawable.createFromStream(iStream, file)
                    filtersDrawables.add(drawable)
                    addDrawableId(file)
                }
            }
        }
    }

    /**
     * A filterIndex of 0 means no filter: it hides the preview and drops the current filter. Any
     * other value loads "filter_<index>.png" from the same source that loadFilters uses.
     */
    fun setFilter(filterIndex: Int) {
        // The filter is loaded synchronously on the calling thread between showLoader and
        // hideLoader.
        showLoader()
        if (filterIndex != 0) {
            val drawable: Drawable?
            val manager = SMAAssetManager(this.activity!!.applicationContext)
            if (MainApp.getInstance().isTwoStep) {
                val filePath = manager.getExternalPrivateStorageSuffix() + MainApp.getInstance().currentPackageHash + "/filter_$filterIndex.png"
                val filterFile = File(filePath)
                drawable = Drawable.createFromStream(FileInputStream(filterFile), "filter_$filterIndex.png")
                filterPreview.setImageDrawable(drawable)
            }
            else {
                drawable = manager.getDrawable("filter_$filterIndex.png")
                filterPreview.setImageDrawable(drawable)
            }
            filterPreview.visibility = View.VISIBLE
            // The loaded drawable must be a BitmapDrawable, so the file has to exist and decode as
            // a bitmap image, or this cast fails.
            currentFilter = (drawable as BitmapDrawable).bitmap
            filterSelected = true
        }
        else {
            filterPreview.visibility = View.GONE
            currentFilter = null
            filterSelected = false
        }
        hideLoader()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request code 20 with RESULT_OK is handled. data is then required to be non-null.
        if (requestCode == 20 && resultCode == Activity.RESULT_OK) {
            galleryResult(data!!)
        }
    }

    /**
     * Keeps filtersDrawablesId in step with filtersDrawables by adding exactly one id per call.
     * "filter_thumbnail_3.png" gives 3, "filter_thumbnail_12.png" gives 1, and "filter_empty.png"
     * or a non-digit character gives 0.
     */
    fun addDrawableId(fileName: String) {
        if (fileName.indexOf("filter_thumbnail_") != -1) {
            // Takes the single character right after the last underscore as the filter id
            val splitted = fileName.substring(fileName.lastIndexOf("_") + 1, fileName.lastIndexOf("_") + 2)
            try {
                val filterId = Integer.parseInt(splitted)
                this.filtersDrawablesId.add(filterId)
            }
            catch (e: Exception) {
                this.filtersDrawablesId.add(0)
            }
        }
        else {
            this.filtersDrawablesId.add(0)
        }
    }

}
