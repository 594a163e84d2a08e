/*
 * Runs the UI of the gallery grid screen shown by ImageGridActivity. It works out who owns the
 * gallery, then sets the titles, home icon, like and dislike buttons and action bar items from the
 * display mode and the gallery type. It switches between the grid, loading and empty views as data
 * loads, and turns quick-action menu choices on a long-pressed item into Action objects run by the
 * shared ActionManager. Calls must come in order: construct, setCurrentActivity to register for
 * results, setupUIRefs and setupUIBars to bind views, and manageReadyState before any method that
 * reads mKeyObj. Finished actions come back through onFinishAction, which shows a toast or an
 * error, or chains the next step of a move.
 */
package it.ixdevex.timcloud.gallery.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.authentication.service.AuthenticationProxy;
import it.ixdevex.timcloud.beans.ContactElem;
import it.ixdevex.timcloud.beans.DirectoryElem;
import it.ixdevex.timcloud.beans.FbUser;
import it.ixdevex.timcloud.beans.FileElem;
import it.ixdevex.timcloud.data.MediaPlayerSingleton;
import it.ixdevex.timcloud.gallery.actionmanagement.Action;
import it.ixdevex.timcloud.gallery.actionmanagement.ActionManager;
import it.ixdevex.timcloud.gallery.actionmanagement.CommentAction;
import it.ixdevex.timcloud.gallery.actionmanagement.CopyAction;
import it.ixdevex.timcloud.gallery.actionmanagement.DeleteAction;
import it.ixdevex.timcloud.gallery.actionmanagement.FacebookAction;
import it.ixdevex.timcloud.gallery.actionmanagement.FeedsAction;
import it.ixdevex.timcloud.gallery.actionmanagement.ListenerFinishAction;
import it.ixdevex.timcloud.gallery.actionmanagement.LoveAction;
import it.ixdevex.timcloud.gallery.actionmanagement.MailAction;
import it.ixdevex.timcloud.gallery.actionmanagement.MoveAction;
import it.ixdevex.timcloud.gallery.actionmanagement.NewFolderForMoveAction;
import it.ixdevex.timcloud.gallery.actionmanagement.RequestCommentAction;
import it.ixdevex.timcloud.gallery.actionmanagement.RequestItemAction;
import it.ixdevex.timcloud.gallery.actionmanagement.RequestMoveAction;
import it.ixdevex.timcloud.gallery.actionmanagement.RequestRenameAction;
import it.ixdevex.timcloud.gallery.actionmanagement.RequestRotateAction;
import it.ixdevex.timcloud.gallery.actionmanagement.Result;
import it.ixdevex.timcloud.gallery.actionmanagement.SetCoverAction;
import it.ixdevex.timcloud.gallery.actionmanagement.ShowIdAction;
import it.ixdevex.timcloud.gallery.actionmanagement.TwitterAction;
import it.ixdevex.timcloud.gallery.actionmanagement.exception.NoTwoOrMoreActionsExceptions;
import it.ixdevex.timcloud.gallery.provider.GalleryDataProvider;
import it.ixdevex.timcloud.gallery.ui.GalleryPrivacyActivity;
import it.ixdevex.timcloud.gallery.ui.GallerySendContentActivity;
import it.ixdevex.timcloud.gallery.ui.ImageGridActivity;
import it.ixdevex.timcloud.gallery.util.menu.MenuActionFactory;
import it.ixdevex.timcloud.uploader.memorymanagement.TimCloudBitmapFactory;
import it.ixdevex.timcloud.util.Utils;

/**
 * Plays three listener roles at once: clicks on the two gallery-level like buttons, choices in the
 * long-press quick-action menu (setElement and setDialog, then onItemClick), and completion
 * callbacks from ActionManager.
 */
public class GalleryGridUIManager implements View.OnClickListener, QuickActionClickListener, ListenerFinishAction
{
    private static final String TAG = "GalleryGridUIManager";
    private TextView mTvTitoloGalleria;
    private ViewGroup mVgGridTopBar;
    private GridView mGridView;
    /**
     * Describes the loaded gallery and stays null until manageReadyState calls initDataGallery.
     * setTitoliGalleria, setLikesAndDontLikes, setHidingFakeActionBar and onClick all read it, so
     * they must not run before data is ready.
     */
    private KeyObj mKeyObj;
    private Button mBtnLikes;
    private Button mBtnDontLikes;
    /**
     * Set by initOwner only when the gallery belongs to the current user. mFriendOwner is set only
     * in the other case, so at most one of the two is non-null.
     */
    private FbUser mUser;
    /**
     * Starts with the constructor values. initDataGallery replaces them with the values carried by
     * the KeyObj, so after the first ready state the mode and type follow the loaded data, not the
     * launch arguments.
     */
    private GalleryUtils.MODALITA mModalita;
    private String mGallerySpecificType;
    private ContactElem mFriendOwner;
    private String mIdOwner;
    /**
     * Replaced by setCurrentActivity, so this manager can outlive one activity instance and be
     * attached to a new one.
     */
    private ImageGridActivity mActivity;
    private ActionManager mActionManager;
    /**
     * Holds the item the quick-action menu was opened on. It is either a FileElem or a
     * DirectoryElem, and onItemClick branches on which one it is.
     */
    private Object mLongPressedElement;
    /**
     * The long-press menu dialog, closed at the end of onItemClick once a choice has been handled.
     */
    private Dialog mLongPressDialog;
    /**
     * Always true. It is passed to FeedsAction for likes on the whole gallery, and it is used as
     * the "visible" flag in setVisibilitySomeActions, where !IS_COLLECTION means hide.
     */
    private static final boolean IS_COLLECTION = true;
    private ProgressBar mLoadingProgressBar;
    private View mEmptyView;
    private View mViewComment;
    /**
     * Used only to build the PER_ME_REGALO title, so setTitleFromOutside must be called before the
     * action bar title is built in that mode.
     */
    private String mtitleFromOutside;

    /**
     * initOwner runs first but needs only its argument and singletons, so it works before the
     * fields are set. The constructor does not register with ActionManager; setCurrentActivity
     * does that.
     */
    public GalleryGridUIManager(ImageGridActivity activity, String galleryType, String idOwner,
                    GalleryUtils.MODALITA modalita)
    {
        initOwner(idOwner);
        this.mActivity = activity;
        this.mActionManager = ActionManager.getInstance();
        this.mGallerySpecificType = galleryType;
        this.mIdOwner = idOwner;
        this.mModalita = modalita;

    }

    /**
     * Resolves the owner: the current profile user from MediaPlayerSingleton when GalleryUtils
     * says the id is the user's own, otherwise the contact found for that id, which may be null.
     */
    private void initOwner(String idOwner)
    {
        if (GalleryUtils.isItMyGallery(idOwner))
        {
            mUser = MediaPlayerSingleton.getInstance().getProfileUser();
        }
        else
        {
            mFriendOwner = GalleryUtils.getContactFromId(idOwner);
        }
    }

    /**
     * Registering here, not in the constructor, means onFinishAction callbacks arrive only after
     * an activity is attached. Pair it with removeActionManagerListener when the activity goes
     * away.
     */
    public void setCurrentActivity(ImageGridActivity activity)
    {
        this.mActivity = activity;
        mActionManager.registerListener(this);
    }

    /**
     * Binds the three views that setUIItemsVisibility toggles. This must run before
     * manageLoadingState, manageReadyState or manageErrorState, or those calls fail on null views.
     */
    public void setupUIRefs()
    {
        this.mLoadingProgressBar = (ProgressBar) mActivity.findViewById(R.id.loading);
        this.mGridView = (GridView) mActivity.findViewById(R.id.gridView);
        this.mEmptyView = mActivity.findViewById(R.id.empty);
    }

    /**
     * Binds the fake top bar, its title, the like buttons and the comment view, then applies the
     * like-button rules from the constructor's mode and type. The avatar view is found here only
     * to be hidden.
     */
    public void setupUIBars()
    {
        this.mVgGridTopBar = (ViewGroup) mActivity.findViewById(R.id.gallery_fake_actionbar);
        this.mTvTitoloGalleria = (TextView) mActivity.findViewById(R.id.tv_label_image_gallery);
        this.mBtnLikes = (Button) mActivity.findViewById(R.id.btn_gallery_likes);
        this.mBtnDontLikes = (Button) mActivity.findViewById(R.id.btn_gallery_dontlikes);
        ImageView iVavatar = (ImageView) mActivity.findViewById(R.id.iv_user_image_gallery);
        mViewComment = mActivity.findViewById(R.id.gallery_comment);
        iVavatar.setVisibility(View.GONE);

        checkLikesVisibility();

    }

    /**
     * Decides whether the like and dislike buttons show for the current mode. Example: SEARCH with
     * type "si" or "sv" hides them, SEARCH with "i" or "v" shows them, and SEARCH with any other
     * type, or LOVED, leaves them as they were.
     */
    private void checkLikesVisibility()
    {
        switch (mModalita)
        {
        case LOVED:
            // Do nothing
            break;
        case SEARCH:
            String tipo = mGallerySpecificType;
            // In SEARCH mode the type tells a plain folder ("i", "v") from search results ("si",
            // "sv"). Only a plain folder gets gallery-level likes.
            if (tipo.equals("i") || tipo.equals("v"))
            {
                setLikesVisibility(true);
            }
            else if (tipo.equals("si") || tipo.equals("sv"))
            {
                setLikesVisibility(false);
            }
            break;
        case RANDOMIZE:
        case PER_ME_REGALO:
            setLikesVisibility(false);
            break;
        case NORMAL:
            setLikesVisibility(true);
            break;
        default:
            break;
        }
    }

    /**
     * Click listeners are attached only when the buttons are shown. Hiding leaves the listener in
     * place, but a GONE view receives no clicks.
     */
    private void setLikesVisibility(boolean visible)
    {
        if (visible)
        {
            mBtnLikes.setVisibility(View.VISIBLE);
            mBtnDontLikes.setVisibility(View.VISIBLE);
            mBtnLikes.setOnClickListener(this);
            mBtnDontLikes.setOnClickListener(this);
        }
        else
        {
            mBtnLikes.setVisibility(View.GONE);
            mBtnDontLikes.setVisibility(View.GONE);
        }
    }

    /**
     * Sets up the real action bar through the activity's helper: the upload and random items are
     * always shown, then the title and, when one exists, the home icon.
     */
    public void setupRealActionBar()
    {
        String titoloGalleria = getActionBarGalleryTitle();
        mActivity.getActionBarHelper().setActionBarItemVisibility(R.id.menu_upload, View.VISIBLE);
        mActivity.getActionBarHelper().setActionBarItemVisibility(R.id.menu_random, View.VISIBLE);
        mActivity.getActionBarHelper().setTitle(titoloGalleria);
        mActivity.getActionBarHelper().setHomeButtonVisible(true);
        Bitmap homeIcon = getHomeIcon();
        // getHomeIcon returns null for LOVED and for a friend gallery whose contact was not found.
        // In that case the title icon is not changed.
        if (homeIcon != null)
        {
            BitmapDrawable drawable = new BitmapDrawable(mActivity.getResources(), homeIcon);
            mActivity.getActionBarHelper().setTitleIcon(drawable);
        }
    }

    /**
     * Picks the home icon by mode. NORMAL and PER_ME_REGALO show the owner's frameless picture,
     * SEARCH and RANDOMIZE show bundled drawables, and any other mode gets null.
     */
    private Bitmap getHomeIcon()
    {
        Bitmap bitmap = null;
        switch (mModalita)
        {
        case PER_ME_REGALO:
        case NORMAL:
            // check if friend or me
            if (GalleryUtils.isItMyGallery(mIdOwner))
            {
                // mUser was set by initOwner because this is the user's own gallery.
                bitmap = mUser.getAvatar_cover_noframe();
            }
            else
            {
                if (mFriendOwner != null)
                    bitmap = mFriendOwner.getContactBitmapNoFrame();
            }
            break;
        case SEARCH:
            bitmap = TimCloudBitmapFactory.decodeResource(mActivity.getResources(), R.drawable.ic_launcher);
            break;
        case RANDOMIZE:
            bitmap = TimCloudBitmapFactory.decodeResource(mActivity.getResources(), R.drawable.random_list_icn);
            break;
        }
        return bitmap;
    }

    /**
     * Builds the action bar title from the mode, the owner and the gallery type. Combinations that
     * match no branch return the empty string, for example an own NORMAL gallery whose type is
     * neither "i" nor "v".
     */
    private String getActionBarGalleryTitle()
    {
        String titoloGalleria = "";
        switch (this.mModalita)
        {
        case NORMAL:
            // check if friend or me
            if (GalleryUtils.isItMyGallery(mIdOwner))
            {
                if (mGallerySpecificType.equals("i"))
                {
                    titoloGalleria = "Le mie foto";
                }
                else if (mGallerySpecificType.equals("v"))
                {
                    titoloGalleria = "I miei video";
                }
            }
            else
            {
                if (mFriendOwner != null)
                    titoloGalleria = mFriendOwner.getNome();
            }
            break;
        // In SEARCH a resolved friend owner gives the friend's name. Otherwise the title comes
        // from the type the provider reports for the gallery, together with whether the owner is
        // the current user.
        case SEARCH:
            if (null != mFriendOwner)
            {
                if (null != mFriendOwner)
                {
                    titoloGalleria = mFriendOwner.getNome();
                }
            }
            else
            {
                GalleryDataProvider gdp = GalleryDataProvider.getInstance(mActivity);
                // The provider's original type is compared only with "i" and "v"; any other value
                // leaves the title empty.
                String originalType = gdp.getGalleryOriginalType();
                if (originalType.equals("i"))
                {
                    if (GalleryUtils.isItMyGallery(mIdOwner))
                    {
                        titoloGalleria = "Le mie foto";
                    }
                    else
                    {
                        titoloGalleria = "Foto degli amici";
                    }
                }
                else if (originalType.equals("v"))
                {
                    if (GalleryUtils.isItMyGallery(mIdOwner))
                    {
                        titoloGalleria = "I miei video";
                    }
                    else
                    {
                        titoloGalleria = "Video degli amici";
                    }
                }
            }
            break;
        case RANDOMIZE:
            titoloGalleria = "Random";
            break;
        case LOVED:
            titoloGalleria = "Loved";
            break;
        case PER_ME_REGALO:
            // Example: with mtitleFromOutside set to "Anna", the title becomes "Inviato da Anna".
            titoloGalleria = String.format("Inviato da %s", mtitleFromOutside);
            break;
        }
        return titoloGalleria;
    }

    /**
     * Sets two titles: the action bar title, and the directory or search label in the fake top
     * bar. It reads the mode from mKeyObj, which initDataGallery has already copied into
     * mModalita, so both switches see the same mode.
     */
    public void setTitoliGalleria()
    {
        String titoloGalleria = getActionBarGalleryTitle();
        mActivity.getActionBarHelper().setTitle(titoloGalleria);
        GalleryUtils.MODALITA modalita = mKeyObj.getModalita();
        switch (modalita)
        {
        case SEARCH:
            String tipo = mKeyObj.getTipo();
            if (tipo.equals("i") || tipo.equals("v"))
            {
                this.mTvTitoloGalleria.setText(mKeyObj.getNomeDirectory());
            }
            else if (tipo.equals("si") || tipo.equals("sv"))
            {
                // Search results show the query in place of a folder name. Example: a search
                // string of mare gives Ricerca:'mare'.
                this.mTvTitoloGalleria.setText(String.format("Ricerca:'%s'", mKeyObj.getSearchString()));
            }
            break;
        default:
            this.mTvTitoloGalleria.setText(mKeyObj.getNomeDirectory());
            break;
        }
    }

    /**
     * Toggles only the fake top bar; the real action bar is handled by setupRealActionBar and
     * setVisibilitySomeActions.
     */
    private void hideFakeActionBar(boolean hide)
    {
        this.mVgGridTopBar.setVisibility((hide) ? View.GONE : View.VISIBLE);
    }

    /**
     * Visibility is checked again because the mode may have changed when the KeyObj was loaded,
     * and only then are the counts written. The counts are set even when the buttons end up
     * hidden.
     */
    public void setLikesAndDontLikes()
    {
        checkLikesVisibility();
        this.mBtnLikes.setText(String.valueOf(mKeyObj.getLikeCount()));
        this.mBtnDontLikes.setText(String.valueOf(mKeyObj.getDontLikeCount()));
    }

    /**
     * Both buttons send a FeedsAction on the whole gallery: the folder id is both content and
     * container, and the collection flag is true. Its outcome comes back through onFinishAction,
     * whose code 0 branch casts the action to FeedsAction.
     */
    @Override
    public void onClick(View v)
    {
        int idViewClicked = v.getId();
        switch (idViewClicked)
        {
        case R.id.btn_gallery_likes:
            String idContenuto = mKeyObj.getFolderId();
            boolean like = true;
            String idContainer = mKeyObj.getFolderId();
            FeedsAction feedsLikeAction =
                            new FeedsAction(mActivity, idContenuto, idContainer, like, IS_COLLECTION);
            // executeAction may refuse the action by throwing NoTwoOrMoreActionsExceptions. The
            // message is logged and shown to the user, and nothing else happens.
            try
            {
                mActionManager.executeAction(feedsLikeAction);
            }
            catch (NoTwoOrMoreActionsExceptions e)
            {
                // Warn the user showing the message inside the exception.
                Utils.logError(TAG, e.getMessage(), e);
                ActionManager.showError(mActivity, e.getMessage());
            }
            break;
        case R.id.btn_gallery_dontlikes:
            idContenuto = mKeyObj.getFolderId();
            like = false;
            idContainer = mKeyObj.getFolderId();
            FeedsAction feedsDontLikeAction =
                            new FeedsAction(mActivity, idContenuto, idContainer, like, IS_COLLECTION);
            try
            {
                mActionManager.executeAction(feedsDontLikeAction);
            }
            catch (NoTwoOrMoreActionsExceptions e)
            {
                // Warn the user showing the message inside the exception.
                Utils.logError(TAG, e.getMessage(), e);
                ActionManager.showError(mActivity, e.getMessage());
            }
            break;
        }
    }

    /**
     * Order matters: initDataGallery must run before the setters that follow, because each of them
     * reads mKeyObj or the mode it updates. Empty data shows only the empty view; otherwise only
     * the grid shows.
     */
    public void manageReadyState(KeyObj key, boolean isDataEmpty)
    {
        if (isDataEmpty)
        {
            setUIItemsVisibility(false, false, true);
        }
        else
        {
            setUIItemsVisibility(true, false, false);
        }
        initDataGallery(key);
        setVisibilitySomeActions();
        setLikesAndDontLikes();
        setHidingFakeActionBar();
        setTitoliGalleria();
        setDescrizioneGalleria(key);
    }

    /**
     * While loading, only the progress bar shows; the grid and the empty view are hidden.
     */
    public void manageLoadingState()
    {
        setUIItemsVisibility(false, true, false);
    }

    /**
     * Hides all three content views and shows a dialog with Ok and Riprova. The error object is
     * expected to be a String message because it is cast directly.
     */
    public void manageErrorState(Object error)
    {
        setUIItemsVisibility(false, false, false);
        String errorMessage = (String) error;
        AlertDialog.Builder ab = new AlertDialog.Builder(mActivity);
        ab.setPositiveButton("Ok", new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        // Riprova asks the activity to reload through refresh and then closes the dialog. The next
        // load state is expected to reach this manager again.
        ab.setNeutralButton("Riprova", new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                mActivity.refresh();
                dialog.dismiss();
            }
        });
        ab.setTitle("Errore");
        ab.setMessage(errorMessage);
        ab.show();
    }
    
    /**
     * Used for errors while data is already on screen. It shows only a short toast, and the view
     * visibility is left as it is.
     */
    public void manageErrorReadyState(Object error)
    {
        String errorMessage = (String) error;
        Toast.makeText(mActivity, errorMessage, Toast.LENGTH_SHORT).show();
    }

    /**
     * Copies the mode and the type from the loaded key, so later visibility and title logic
     * follows the data, not the constructor arguments.
     */
    private void initDataGallery(KeyObj key)
    {
        mKeyObj = key;
        mModalita = this.mKeyObj.getModalita();

        mGallerySpecificType = mKeyObj.getTipo();
    }

    /**
     * isVisibleGrid, isVisibleLoadingProgress and isVisibleEmptyView map directly to the grid, the
     * progress bar and the empty view.
     */
    public void setUIItemsVisibility(boolean isVisibleGrid, boolean isVisibleLoadingProgress,
                    boolean isVisibleEmptyView)
    {
        // Every call sets all three views, so the latest call fully decides which ones show.
        this.mGridView.setVisibility((isVisibleGrid) ? View.VISIBLE : View.GONE);
        this.mLoadingProgressBar.setVisibility((isVisibleLoadingProgress) ? View.VISIBLE : View.GONE);
        this.mEmptyView.setVisibility((isVisibleEmptyView) ? View.VISIBLE : View.GONE);
    }

    /**
     * Clears gallery-specific chrome before new data arrives: hides the fake top bar and empties
     * and hides the description.
     */
    public void resetUI()
    {
        hideFakeActionBar(true);
        cleanDescrizioneGalleria();
    }

    /**
     * LOVED always hides the description. Otherwise a non-empty description is shown. An empty one
     * leaves the view as it was, so resetUI is what hides a description left from earlier data.
     */
    private void setDescrizioneGalleria(KeyObj key)
    {

        String descrizione = key.getDescrizione();
        if (mModalita == GalleryUtils.MODALITA.LOVED)
        {
            mViewComment.setVisibility(View.GONE);
            return;
        }
        if (descrizione != null && !Utils.isEmptyString(descrizione))
        {
            ((TextView) mViewComment).setText(descrizione);
            mViewComment.setVisibility(View.VISIBLE);
        }
    }

    private void cleanDescrizioneGalleria()
    {
        ((TextView) mViewComment).setText("");
        mViewComment.setVisibility(View.GONE);
    }

    /**
     * The fake top bar is hidden for LOVED and RANDOMIZE, and also whenever the key reports itself
     * as fake. Example: a NORMAL mode key with isKeyFake true still hides it.
     */
    private void setHidingFakeActionBar()
    {
        boolean hide = false;
        if (mModalita.equals(GalleryUtils.MODALITA.LOVED) || mModalita.equals(GalleryUtils.MODALITA.RANDOMIZE))
        {
            hide = true;
        }
        if (mKeyObj.isKeyFake() || hide)
            hideFakeActionBar(true);
        else
            hideFakeActionBar(false);
    }

    public void close()
    {
        // do nothing
    }

    /**
     * Undoes the registration made in setCurrentActivity, so that results stop reaching this
     * manager and its activity.
     */
    public void removeActionManagerListener()
    {
        this.mActionManager.removeListener();
    }

    /**
     * Called by the quick-action menu before onItemClick, so the chosen action knows which item it
     * targets.
     */
    @Override
    public void setElement(Object element)
    {
        mLongPressedElement = element;
    }

    /**
     * Stored so onItemClick can dismiss the menu once a choice has been handled.
     */
    @Override
    public void setDialog(Dialog dialog)
    {
        this.mLongPressDialog = dialog;
    }

    /**
     * The tapped menu row carries its MENU_ACTION_TYPE as the view tag. Each case reads
     * mLongPressedElement to build an Action for ActionManager or to start an activity. The final
     * dismiss is reached only by cases that break; the early returns taken for a DirectoryElem
     * skip it.
     */
    @Override
    public void onItemClick(AdapterView<?> arg0, View view, int pos, long arg3)
    {
        MenuActionFactory.MENU_ACTION_TYPE menuActionType = (MenuActionFactory.MENU_ACTION_TYPE) view.getTag();
        switch (menuActionType)
        {
        case SHOW_ID:
            ShowIdAction showIdAction = new ShowIdAction(mLongPressedElement);
            try
            {
                mActionManager.executeAction(showIdAction);
            }
            catch (NoTwoOrMoreActionsExceptions e)
            {
                // Warn the user showing the message inside the exception.
                Utils.logError(TAG, e.getMessage(), e);
                ActionManager.showError(mActivity, e.getMessage());
            }
            break;
        case EXPORT:
            // EXPORT casts directly, so it expects the menu to offer it only for a FileElem. The
            // copy is given the file's title as its name.
            FileElem fileElem = (FileElem) mLongPressedElement;
            CopyAction copyAction = new CopyAction(mActivity, fileElem, fileElem.getTitle());
            try
            {
                mActionManager.executeAction(copyAction);
            }
            catch (NoTwoOrMoreActionsExceptions e)
            {
                // Warn the user showing the message inside the exception.
                Utils.logError(TAG, e.getMessage(), e);
                ActionManager.showError(mActivity, e.getMessage());
            }
            break;
        case DELETE:
            // A file is deleted by content number with the collection flag false, and a directory
            // by its id with the flag true. Any other element leaves the id null.
            boolean isCollection = false;
            String idContenuto = null;
            if (mLongPressedElement instanceof FileElem)
            {
                idContenuto = ((FileElem) mLongPressedElement).getContentNumber();
                isCollection = false;
            }
            else if (mLongPressedElement instanceof DirectoryElem)
            {
                idContenuto = ((DirectoryElem) mLongPressedElement).getIdDir();
                isCollection = true;
            }

            DeleteAction deleteAction = new DeleteAction(mActivity, idContenuto, isCollection);
            try
            {
                mActionManager.executeAction(deleteAction);
            }
            catch (NoTwoOrMoreActionsExceptions e)
            {
                // Warn the user showing the message inside the exception.
                Utils.logError(TAG, e.getMessage(), e);
                ActionManager.showError(mActivity, e.getMessage());
            }
            break;
        case RENAME:
            isCollection = false;
            // Starts from id "-1" and an empty name. These stay only if the element is neither a
            // file nor a directory.
            idContenuto = "-1";
            String nomeContenuto = "";
            if (mLongPressedElement instanceof FileElem)
            {
                FileElem f = (FileElem) mLongPressedElement;
                idContenuto = f.getContentNumber();
                nomeContenuto = f.getTitle();
                isCollection = false;
            }
            else if (mLongPressedElement instanceof DirectoryElem)
            {
                DirectoryElem d = (DirectoryElem) mLongPressedElement;
                idContenuto = d.getIdDir();
                nomeContenuto = d.getNomeAlbum();
                isCollection = true;
            }
            RequestRenameAction requestRenameAction =
                            new RequestRenameAction(mActivity, isCollection, idContenuto, nomeContenuto);
            try
            {
                mActionManager.executeAction(requestRenameAction);
            }
            catch (NoTwoOrMoreActionsExceptions e)
            {
                // Warn the user showing the message inside the exception.
                Utils.logError(TAG, e.getMessage(), e);
                ActionManager.showError(mActivity, e.getMessage());
            }
            break;
        case MOVE:
            // MOVE is a two-step flow. This first asks where to move the file, and the answer
            // arrives in onFinishAction under code 12, which then runs the actual MoveAction.
            FileElem elem = (FileElem) mLongPressedElement;
            idContenuto = elem.getContentNumber();
            String type = elem.getType();
            String idOriginFolder = elem.getIdRaccolta();
            RequestMoveAction requestMoveAction = new RequestMoveAction(mActivity, idContenuto, idOriginFolder, type);
            try
            {
                mActionManager.executeAction(requestMoveAction);
            }
            catch (NoTwoOrMoreActionsExceptions e)
            {
                // Warn the user showing the message inside the exception.
                Utils.logError(TAG, e.getMessage(), e);
                ActionManager.showError(mActivity, e.getMessage());
            }
            break;
        case CHANGE_VISIBILITY:
            String visibilita = "";
            idContenuto = "";
            type = "";
            isCollection = false;
            if (mLongPressedElement instanceof FileElem)
            {
                FileElem f = (FileElem) mLongPressedElement;
                idContenuto = f.getContentNumber();
                isCollection = false;
                visibilita = f.getVisibility();
                type = f.getType();
            }
            else if (mLongPressedElement instanceof DirectoryElem)
            {
                DirectoryElem d = (DirectoryElem) mLongPressedElement;
                idContenuto = d.getIdDir();
                isCollection = true;
                visibilita = d.getVisibilita();
                type = d.getType();
            }
            // Changing visibility bypasses ActionManager: it starts GalleryPrivacyActivity for a
            // result with request code 1234, so the answer goes to mActivity, not onFinishAction.
            // The current visibility is passed as oldVisibility.
            Intent i = new Intent(mActivity, GalleryPrivacyActivity.class);
            i.putExtra("isCollection", isCollection);
            i.putExtra("contentId", idContenuto);
            i.putExtra("oldVisibility", visibilita);
            i.putExtra("type", type);
            mActivity.startActivityForResult(i, 1234);
            break;
        case VIEW_COMMENT:
            // Only shows the stored description, or a fallback text when it is missing or empty.
            // No action runs.
            String descrizione = "";
            if (mLongPressedElement instanceof FileElem)
            {
                FileElem f = (FileElem) mLongPressedElement;
                descrizione = f.getDescription();
            }
            else if (mLongPressedElement instanceof DirectoryElem)
            {
                DirectoryElem d = (DirectoryElem) mLongPressedElement;
                descrizione = d.getDescription();
            }
            if (descrizione != null && !Utils.isEmptyString(descrizione))
            {
                Toast.makeText(mActivity, descrizione, Toast.LENGTH_SHORT).show();
            }
            else
            {
                Toast.makeText(mActivity, "Descrizione non presente", Toast.LENGTH_SHORT).show();
            }
            break;
        case COMMENT:
            descrizione = "";
            idContenuto = "";
            isCollection = false;
            if (mLongPressedElement instanceof FileElem)
            {
                FileElem f = (FileElem) mLongPressedElement;
                descrizione = f.getDescription();
                idContenuto = f.getContentNumber();
                isCollection = false;
            }
            else if (mLongPressedElement instanceof DirectoryElem)
            {
                DirectoryElem d = (DirectoryElem) mLongPressedElement;
                descrizione = d.getDescription();
                idContenuto = d.getIdDir();
                isCollection = true;
            }
            // Passes the item's current description along with its id and collection flag.
            RequestCommentAction requestCommentAction =
                            new RequestCommentAction(mActivity, idContenuto, isCollection, descrizione);
            try
            {
                mActionManager.executeAction(requestCommentAction);
            }
            catch (NoTwoOrMoreActionsExceptions e)
            {
                // Warn the user showing the message inside the exception.
                Utils.logError(TAG, e.getMessage(), e);
                ActionManager.showError(mActivity, e.getMessage());
            }
            break;
        case REMOVE_COMMENT:
            idContenuto = "";
            isCollection = false;
            if (mLongPressedElement instanceof FileElem)
            {
                FileElem f = (FileElem) mLongPressedElement;
                idContenuto = f.getContentNumber();
                isCollection = false;
            }
            else if (mLongPressedElement instanceof DirectoryElem)
            {
                DirectoryElem d = (DirectoryElem) mLongPressedElement;
                idContenuto = d.getIdDir();
                isCollection = true;
            }
            // Removing a comment runs a CommentAction with null text on the same id and collection
            // flag that COMMENT uses.
            CommentAction commentAction = new CommentAction(mActivity, idContenuto, isCollection, null);
            try
            {
                mActionManager.executeAction(commentAction);
            }
            catch (NoTwoOrMoreActionsExceptions e)
            {
                // Warn the user showing the message inside the exception.
                Utils.logError(TAG, e.getMessage(), e);
                ActionManager.showError(mActivity, e.getMessage());
            }
            break;
        case GIVE_ITEM:
            String contType = "";
            idContenuto = "";
            isCollection = false;

            if (mLongPressedElement instanceof FileElem)
            {
                fileElem = (FileElem) mLongPressedElement;
                idContenuto = fileElem.getContentNumber();
                isCollection = false;
                contType = fileElem.getType();
            }
            else if (mLongPressedElement instanceof DirectoryElem)
            {
                DirectoryElem directoryElem = (DirectoryElem) mLongPressedElement;
                idContenuto = directoryElem.getIdDir();
                contType = directoryElem.getType();
                isCollection = true;
            }
            // GIVE_ITEM and SUGGEST open GallerySendContentActivity with the same extras. They
            // differ only in requestType, 0 here and 1 for SUGGEST.
            int requestType = 0;
            i = new Intent(mActivity, GallerySendContentActivity.class);
            i.putExtra("isCollection", isCollection);
            i.putExtra("contentId", idContenuto);
            i.putExtra("type", contType);
            i.putExtra("requestType", requestType);
            mActivity.startActivity(i);
            break;
        case SUGGEST:
            contType = "";
            idContenuto = "";
            isCollection = false;
            if (mLongPressedElement instanceof FileElem)
            {
                fileElem = (FileElem) mLongPressedElement;
                idContenuto = fileElem.getContentNumber();
                isCollection = false;
                contType = fileElem.getType();
            }
            else if (mLongPressedElement instanceof DirectoryElem)
            {
                DirectoryElem directoryElem = (DirectoryElem) mLongPressedElement;
                idContenuto = directoryElem.getIdDir();
                contType = directoryElem.getType();
                isCollection = true;
            }
            requestType = 1;
            i = new Intent(mActivity, GallerySendContentActivity.class);
            i.putExtra("isCollection", isCollection);
            i.putExtra("contentId", idContenuto);
            i.putExtra("type", contType);
            i.putExtra("requestType", requestType);
            mActivity.startActivity(i);
            break;
        case LOVE:
            // LOVE and UNLOVE apply only to files. The LoveAction gets the content number and the
            // parent collection id, and a DirectoryElem is logged and ignored.
            boolean love = true;
            String parentFolder = "";
            idContenuto = "";
            if (mLongPressedElement instanceof FileElem)
            {
                FileElem f = (FileElem) mLongPressedElement;
                idContenuto = f.getContentNumber();
                type = f.getType();
                parentFolder = f.getIdRaccolta();
            }
            else if (mLongPressedElement instanceof DirectoryElem)
            {
                Utils.log(TAG, "love action su un directoryelem!");
                return;
            }
            LoveAction loveAction = new LoveAction(mActivity, idContenuto, love, parentFolder);
            try
            {
                mActionManager.executeAction(loveAction);
            }
            catch (NoTwoOrMoreActionsExceptions e)
            {
                // Warn the user showing the message inside the exception.
                Utils.logError(TAG, e.getMessage(), e);
                ActionManager.showError(mActivity, e.getMessage());
            }
            break;
        case UNLOVE:
            love = false;
            parentFolder = "";
            idContenuto = "";
            if (mLongPressedElement instanceof FileElem)
            {
                FileElem f = (FileElem) mLongPressedElement;
                idContenuto = f.getContentNumber();
                type = f.getType();
                parentFolder = f.getIdRaccolta();
            }
            else if (mLongPressedElement instanceof DirectoryElem)
            {
                Utils.log(TAG, "love action su un directoryelem!");
                return;
            }
            loveAction = new LoveAction(mActivity, idContenuto, love, parentFolder);
            try
            {
                mActionManager.executeAction(loveAction);
            }
            catch (NoTwoOrMoreActionsExceptions e)
            {
                // Warn the user showing the message inside the exception.
                Utils.logError(TAG, e.getMessage(), e);
                ActionManager.showError(mActivity, e.getMessage());
            }
            break;
        case LIKE:
            idContenuto = "";
            isCollection = false;
            String idContainer = "";
            boolean like = true;
            // A file is liked inside its own collection, so idRaccolta is the container. A
            // directory is both the content and the container, as with the gallery-level buttons
            // in onClick.
            if (mLongPressedElement instanceof FileElem)
            {
                FileElem f = (FileElem) mLongPressedElement;
                idContenuto = f.getContentNumber();
                isCollection = false;
                idContainer = f.getIdRaccolta();
            }
            else if (mLongPressedElement instanceof DirectoryElem)
            {
                DirectoryElem d = (DirectoryElem) mLongPressedElement;
                idContenuto = d.getIdDir();
                isCollection = true;
                idContainer = d.getIdDir();
            }
            FeedsAction feedsLikeAction =
                            new FeedsAction(mActivity, idContenuto, idContainer, like, isCollection);
            try
            {
                mActionManager.executeAction(feedsLikeAction);
            }
            catch (NoTwoOrMoreActionsExceptions e)
            {
                // Warn the user showing the message inside the exception.
                Utils.logError(TAG, e.getMessage(), e);
                ActionManager.showError(mActivity, e.getMessage());
            }
            break;
        case DONT_LIKE:
            idContenuto = "";
            isCollection = false;
            like = false;
            idContainer = "";
            if (mLongPressedElement instanceof FileElem)
            {
                FileElem f = (FileElem) mLongPressedElement;
                idContenuto = f.getContentNumber();
                isCollection = false;
                idContainer = f.getIdRaccolta();
            }
            else if (mLongPressedElement instanceof DirectoryElem)
            {
                DirectoryElem d = (DirectoryElem) mLongPressedElement;
                idContenuto = d.getIdDir();
                isCollection = true;
                idContainer = d.getIdDir();
            }
            feedsLikeAction = new FeedsAction(mActivity, idContenuto, idContainer, like, isCollection);
            try
            {
                mActionManager.executeAction(feedsLikeAction);
            }
            catch (NoTwoOrMoreActionsExceptions e)
            {
                // Warn the user showing the message inside the exception.
                Utils.logError(TAG, e.getMessage(), e);
                ActionManager.showError(mActivity, e.getMessage());
            }
            break;
        case FACEBOOK:
            // FACEBOOK, TWITTER and SEND_MAIL follow the same pattern: take the FileElem, copy the
            // fields the share action needs, and run it. A DirectoryElem is logged and ignored.
            fileElem = null;
            if (mLongPressedElement instanceof FileElem)
            {
                fileElem = (FileElem) mLongPressedElement;
            }
            else if (mLongPressedElement instanceof DirectoryElem)
            {
                Utils.log(TAG, "facebook action su un directoryelem!");
                return;
            }
            idContenuto = fileElem.getContentNumber();
            String contentUrl = fileElem.getLink();
            String contentThumbUrl = fileElem.getThumbnail();
            String description = fileElem.getDescription();
            String visibility = fileElem.getVisibility();
            contType = fileElem.getType();

            FacebookAction facebookAction =
                            new FacebookAction(mActivity, idContenuto, fileElem.getC(), contentUrl,
                                            contentThumbUrl, description, visibility, contType);
            try
            {
                mActionManager.executeAction(facebookAction);
            }
            catch (NoTwoOrMoreActionsExceptions e)
            {
                // Warn the user showing the message inside the exception.
                Utils.logError(TAG, e.getMessage(), e);
                ActionManager.showError(mActivity, e.getMessage());
            }
            break;
        case TWITTER:
            fileElem = null;
            if (mLongPressedElement instanceof FileElem)
            {
                fileElem = (FileElem) mLongPressedElement;
            }
            else if (mLongPressedElement instanceof DirectoryElem)
            {
                Utils.log(TAG, "twitter action su un directoryelem!");
                return;
            }
            idContenuto = fileElem.getContentNumber();
            contentUrl = fileElem.getLink();
            contentThumbUrl = fileElem.getThumbnail();
            description = fileElem.getDescription();
            visibility = fileElem.getVisibility();
            contType = fileElem.getType();
            TwitterAction twitterAction =
                            new TwitterAction(mActivity, idContenuto, contentUrl, contentThumbUrl, description,
                                            visibility, contType);
            try
            {
                mActionManager.executeAction(twitterAction);
            }
            catch (NoTwoOrMoreActionsExceptions e)
            {
                // Warn the user showing the message inside the exception.
                Utils.logError(TAG, e.getMessage(), e);
                ActionManager.showError(mActivity, e.getMessage());
            }
            break;
        case SEND_MAIL:
            fileElem = null;
            if (mLongPressedElement instanceof FileElem)
            {
                fileElem = (FileElem) mLongPressedElement;
            }
            else if (mLongPressedElement instanceof DirectoryElem)
            {
                Utils.log(TAG, "send mail action su un directoryelem!");
                return;
            }
            idContenuto = fileElem.getContentNumber();
            visibility = fileElem.getVisibility();
            contType = fileElem.getType();
            description = fileElem.getDescription();
            MailAction mailAction = new MailAction(mActivity, idContenuto, description, visibility, contType);
            try
            {
                mActionManager.executeAction(mailAction);
            }
            catch (NoTwoOrMoreActionsExceptions e)
            {
                // Warn the user showing the message inside the exception.
                Utils.logError(TAG, e.getMessage(), e);
                ActionManager.showError(mActivity, e.getMessage());
            }
            break;
        case ROTATE:
            fileElem = null;
            if (mLongPressedElement instanceof FileElem)
            {
                fileElem = (FileElem) mLongPressedElement;
            }
            else if (mLongPressedElement instanceof DirectoryElem)
            {
                Utils.log(TAG, "rotate action su un directoryelem!");
                return;
            }
            // ROTATE is always requested as an image, with isVideo false, using the file's link
            // and thumbnail.
            boolean isVideo = false;
            RequestRotateAction requestRotateAction =
                            new RequestRotateAction(mActivity, isVideo, fileElem.getContentNumber(),
                                            fileElem.getLink(), fileElem.getThumbnail());
            try
            {
                mActionManager.executeAction(requestRotateAction);
            }
            catch (NoTwoOrMoreActionsExceptions e)
            {
                // Warn the user showing the message inside the exception.
                Utils.logError(TAG, e.getMessage(), e);
                ActionManager.showError(mActivity, e.getMessage());
            }
            break;
        case COLLECTION_COVER:
            fileElem = null;
            if (mLongPressedElement instanceof FileElem)
            {
                fileElem = (FileElem) mLongPressedElement;
            }
            else if (mLongPressedElement instanceof DirectoryElem)
            {
                Utils.log(TAG, "cover action su un directoryelem!");
                return;
            }
            // The container's visibility comes from the provider's current container, not from the
            // long-pressed item.
            String fileElemVisibility = fileElem.getVisibility();
            String directoryElemVisibility =
                            GalleryDataProvider.getInstance(mActivity).getContainer().getVisibility();
            // a "P" file can become the cover only of a "P" collection
            if (fileElemVisibility.equals("P"))
            {
                if (directoryElemVisibility.equals("P"))
                {
                    SetCoverAction.startSetCoverAction(mActivity, mActionManager, fileElem.getContentNumber(), fileElem.getIdRaccolta());
                }
                else
                {
                    SetCoverAction.showCoverVisibilityAlert(mActivity);
                }
            }
            else
            {
                SetCoverAction.startSetCoverAction(mActivity, mActionManager, fileElem.getContentNumber(), fileElem.getIdRaccolta());
            }
            break;
        case I_WANT_IT:
            type = "";
            idContenuto = "";
            isCollection = false;
            if (mLongPressedElement instanceof FileElem)
            {
                FileElem f = (FileElem) mLongPressedElement;
                idContenuto = f.getContentNumber();
                isCollection = false;
                type = f.getType();
            }
            else if (mLongPressedElement instanceof DirectoryElem)
            {
                DirectoryElem d = (DirectoryElem) mLongPressedElement;
                idContenuto = d.getIdDir();
                isCollection = true;
                type = d.getType();
            }
            // Files send their content number and type; directories send their id and type with
            // the collection flag true.
            RequestItemAction requestItemAction =
                            new RequestItemAction(mActivity, idContenuto, isCollection, type);
            try
            {
                mActionManager.executeAction(requestItemAction);
            }
            catch (NoTwoOrMoreActionsExceptions e)
            {
                // Warn the user showing the message inside the exception.
                Utils.logError(TAG, e.getMessage(), e);
                ActionManager.showError(mActivity, e.getMessage());
            }
            break;
        case DETAILS:
            fileElem = null;
            if (mLongPressedElement instanceof FileElem)
            {
                fileElem = (FileElem) mLongPressedElement;
            }
            else if (mLongPressedElement instanceof DirectoryElem)
            {
                Utils.log(TAG, "details su un directoryelem!");
                return;
            }
            // Details show the file together with the name of the container the provider currently
            // holds.
            String albumName = GalleryDataProvider.getInstance(mActivity).getContainer().getNomeDirectory();
            GalleryUtils.manageShowDetails(mActivity, fileElem, albumName);
            break;
        case WATCH_HD_VIDEO:
            fileElem = null;
            if (mLongPressedElement instanceof FileElem)
            {
                fileElem = (FileElem) mLongPressedElement;
            }
            else if (mLongPressedElement instanceof DirectoryElem)
            {
                Utils.log(TAG, "play video hd su un directoryelem!");
                return;
            }
            // Plays the file's HD stream URI through GalleryUtils.
            String hdUrl = fileElem.getUriHD();
            GalleryUtils.playVideo(mActivity, hdUrl);
            break;
        }
        mLongPressDialog.dismiss();

    }

    /**
     * Dispatches on the action's numeric type code. Most listed codes show result.getMessage() as
     * a toast on SUCCESS and as an error on ERROR. Codes 0, 12 and 14 carry result objects and
     * trigger more UI or further actions. Unlisted codes and other outcomes are ignored.
     */
    @Override
    public void onFinishAction(Action action, Result result)
    {
        int actionTypeCode = action.getActionTypeCode();
        switch (actionTypeCode)
        {
        case 0:
            switch (result.getEsito())
            {
            case SUCCESS:
                // The result object for this code is an android.os.Message. It is passed with the
                // action's ids and flags to LikeContentManager, which shows the like or dislike
                // dialog.
                FeedsAction feedsAction = (FeedsAction) action;
                Message msg = (Message) result.getObject();
                String idContenuto = feedsAction.getIdContenuto();
                String idContainer = feedsAction.getIdContainer();
                boolean isLike = feedsAction.isLike();
                boolean isCollection = feedsAction.isCollection();
                LikeContentManager.showLikeUnlikeDialog(mActivity, msg, idContenuto, idContainer, isLike, isCollection);
                break;
            case ERROR:
                ActionManager.showError(mActivity, result.getMessage());
                break;
            default:
                break;
            }
            break;
        case 1:
            switch (result.getEsito())
            {
            case SUCCESS:
                Toast.makeText(mActivity, result.getMessage(), Toast.LENGTH_SHORT).show();
                break;
            case ERROR:
                ActionManager.showError(mActivity, result.getMessage());
                break;
            default:
                break;
            }
            break;
        case 2:
            switch (result.getEsito())
            {
            case SUCCESS:
                Toast.makeText(mActivity, result.getMessage(), Toast.LENGTH_SHORT).show();
                break;
            case ERROR:
                ActionManager.showError(mActivity, result.getMessage());
                break;
            default:
                break;
            }
            break;
        case 3:
            switch (result.getEsito())
            {
            case SUCCESS:
                Toast.makeText(mActivity, result.getMessage(), Toast.LENGTH_SHORT).show();
                break;
            case ERROR:
                ActionManager.showError(mActivity, result.getMessage());
                break;
            default:
                break;
            }
            break;
        case 7:
            switch (result.getEsito())
            {
            case SUCCESS:
                Toast.makeText(mActivity, result.getMessage(), Toast.LENGTH_SHORT).show();
                break;
            case ERROR:
                ActionManager.showError(mActivity, result.getMessage());
                break;
            default:
                break;
            }
            break;
        case 9:
            switch (result.getEsito())
            {
            case SUCCESS:
                Toast.makeText(mActivity, result.getMessage(), Toast.LENGTH_SHORT).show();
                break;
            case ERROR:
                ActionManager.showError(mActivity, result.getMessage());
                break;
            default:
                break;
            }
            break;
        case 11:
            switch (result.getEsito())
            {
            case SUCCESS:
                Toast.makeText(mActivity, result.getMessage(), Toast.LENGTH_SHORT).show();
                break;
            case ERROR:
                ActionManager.showError(mActivity, result.getMessage());
                break;
            default:
                break;
            }
            break;
        case 12:
            switch (result.getEsito())
            {
            case SUCCESS:
                // The result says whether the user picked an existing folder (MOVE) or asked for a
                // new one (NEW_FOLDER). For MOVE, picking the origin folder itself is rejected
                // before any MoveAction is built. Example: origin "A" and destination "A" shows
                // "Fallito. Stessa raccolta".
                RequestMoveAction requestMoveAction = (RequestMoveAction) action;
                RequestMoveAction.RequestMoveActionResult rmar =
                                (RequestMoveAction.RequestMoveActionResult) result.getObject();
                String idContent = requestMoveAction.getIdContent();
                String idOriginFolder = rmar.getIdOriginFolder();
                switch (rmar.getState())
                {
                case MOVE:
                    String idDestinationFolder = rmar.getIdDestinationFolder();
                    if (idDestinationFolder.equals(idOriginFolder))
                    {
                        ActionManager.showError(mActivity, "Fallito. Stessa raccolta");
                        break;
                    }
                    MoveAction moveAction =
                                    new MoveAction(mActivity, idContent, idOriginFolder, idDestinationFolder);
                    try
                    {
                        mActionManager.executeAction(moveAction);
                    }
                    catch (NoTwoOrMoreActionsExceptions e)
                    {
                        // Warn the user showing the message inside the exception.
                        Utils.logError(TAG, e.getMessage(), e);
                        ActionManager.showError(mActivity, e.getMessage());
                    }
                    break;
                // NEW_FOLDER first runs NewFolderForMoveAction. Its result, under code 14 below,
                // carries the new folder id used to finish the move.
                case NEW_FOLDER:
                    String type = rmar.getType();
                    NewFolderForMoveAction newFolderAction =
                                    new NewFolderForMoveAction(mActivity, idContent, idOriginFolder, type);
                    try
                    {
                        mActionManager.executeAction(newFolderAction);
                    }
                    catch (NoTwoOrMoreActionsExceptions e)
                    {
                        // Warn the user showing the message inside the exception.
                        Utils.logError(TAG, e.getMessage(), e);
                        ActionManager.showError(mActivity, e.getMessage());
                    }
                    break;
                default:
                    break;
                }
                break;
            // For both move steps an ERROR with an empty message shows nothing, so that outcome
            // ends the flow silently.
            case ERROR:
                String message = result.getMessage();
                if (!Utils.isEmptyString(message))
                {
                    ActionManager.showError(mActivity, message);
                }
                break;
            default:
                break;
            }
            break;
        case 13:
            switch (result.getEsito())
            {
            case SUCCESS:
                Toast.makeText(mActivity, result.getMessage(), Toast.LENGTH_SHORT).show();
                break;
            case ERROR:
                ActionManager.showError(mActivity, result.getMessage());
                break;
            default:
                break;
            }
            break;
        case 14:
            switch (result.getEsito())
            {
            case SUCCESS:
                // Second step of a move into a new folder. The result holds the origin, the newly
                // created destination and the content id, and these feed a MoveAction.
                NewFolderForMoveAction.NewFolderForMoveActionResult nffmar =
                                (NewFolderForMoveAction.NewFolderForMoveActionResult) result.getObject();
                String idOriginFolder = nffmar.getIdOriginFolder();
                String idDestinationFolder = nffmar.getIdDestinationFolder();
                String idContent = nffmar.getIdContentToMove();
                MoveAction moveAction = new MoveAction(mActivity, idContent, idOriginFolder, idDestinationFolder);
                try
                {
                    mActionManager.executeAction(moveAction);
                }
                catch (NoTwoOrMoreActionsExceptions e)
                {
                    // Warn the user showing the message inside the exception.
                    Utils.logError(TAG, e.getMessage(), e);
                    ActionManager.showError(mActivity, e.getMessage());
                }
                break;
            case ERROR:
                String message = result.getMessage();
                if (!Utils.isEmptyString(message))
                {
                    ActionManager.showError(mActivity, message);
                }
                break;
            default:
                break;
            }
            break;
        case 15:
            switch (result.getEsito())
            {
            case SUCCESS:
                Toast.makeText(mActivity, result.getMessage(), Toast.LENGTH_SHORT).show();
                break;
            case ERROR:
                ActionManager.showError(mActivity, result.getMessage());
                break;
            default:
                break;
            }
            break;
        case 17:
            switch (result.getEsito())
            {
            case SUCCESS:
                Toast.makeText(mActivity, result.getMessage(), Toast.LENGTH_SHORT).show();
                break;
            case ERROR:
                ActionManager.showError(mActivity, result.getMessage());
                break;
            default:
                break;
            }
            break;
        case 18:
            switch (result.getEsito())
            {
            case SUCCESS:
                Toast.makeText(mActivity, result.getMessage(), Toast.LENGTH_SHORT).show();
                break;
            case ERROR:
                ActionManager.showError(mActivity, result.getMessage());
                break;
            default:
                break;
            }
            break;
        case 19:
            switch (result.getEsito())
            {
            case SUCCESS:
                Toast.makeText(mActivity, result.getMessage(), Toast.LENGTH_SHORT).show();
                break;
            case ERROR:
                ActionManager.showError(mActivity, result.getMessage());
                break;
            default:
                break;
            }
            break;
        case 23:
            switch (result.getEsito())
            {
            case SUCCESS:
                Toast.makeText(mActivity, result.getMessage(), Toast.LENGTH_SHORT).show();
                break;
            case ERROR:
                ActionManager.showError(mActivity, result.getMessage());
                break;
            default:
                break;
            }
            break;
        case 24:
            switch (result.getEsito())
            {
            case SUCCESS:
                Toast.makeText(mActivity, result.getMessage(), Toast.LENGTH_SHORT).show();
                break;
            case ERROR:
                ActionManager.showError(mActivity, result.getMessage());
                break;
            default:
                break;
            }
            break;
        default:
            break;
        }

    }

    /**
     * Must be called before the action bar title is built in PER_ME_REGALO mode, because it
     * supplies the sender name for that title.
     */
    public void setTitleFromOutside(String title)
    {
        mtitleFromOutside = title;
    }

    public void setupVisibleActionItems()
    {
        setVisibilitySomeActions();
    }

    /**
     * Sets action bar items by mode. SEARCH and LOVED hide search and refresh; RANDOMIZE hides
     * search, love and import. Every other mode shows search and refresh. Love and import
     * visibility also depends on the owner checks below.
     */
    private void setVisibilitySomeActions()
    {
        switch (mModalita)
        {
        case SEARCH:
            {
                mActivity.getActionBarHelper().setActionBarItemVisibility(R.id.menu_search, View.GONE);
                mActivity.getActionBarHelper().setActionBarItemVisibility(R.id.menu_refresh, View.GONE);
                setVisibilityForLovedItem(IS_COLLECTION);
                setVisibilityForImportItem(IS_COLLECTION);
                break;
            }
        // Passing !IS_COLLECTION (false) hides the import and love items even for the owner.
        case LOVED:
            {
                setVisibilityForImportItem(!IS_COLLECTION);
                setVisibilityForLovedItem(!IS_COLLECTION);
                mActivity.getActionBarHelper().setActionBarItemVisibility(R.id.menu_search, View.GONE);
                mActivity.getActionBarHelper().setActionBarItemVisibility(R.id.menu_refresh, View.GONE);
                break;
            }
        // RANDOMIZE sets love and import directly, without the owner check, and leaves refresh as
        // it was.
        case RANDOMIZE:
            {
                mActivity.getActionBarHelper().setActionBarItemVisibility(R.id.menu_search, View.GONE);
                mActivity.getActionBarHelper().setActionBarItemVisibility(R.id.menu_love, View.GONE);
                mActivity.getActionBarHelper().setActionBarItemVisibility(R.id.menu_import, View.GONE);
                break;
            }
        default:
            {
                setVisibilityForImportItem(IS_COLLECTION);
                setVisibilityForLovedItem(IS_COLLECTION);
                mActivity.getActionBarHelper().setActionBarItemVisibility(R.id.menu_search, View.VISIBLE);
                mActivity.getActionBarHelper().setActionBarItemVisibility(R.id.menu_refresh, View.VISIBLE);
                break;
            }

        }
    }

    /**
     * The love item shows only when the provider's owner id equals the current user id and visible
     * is true. Example: for a friend's gallery the ids differ and the item is hidden whatever the
     * flag is.
     */
    private void setVisibilityForLovedItem(boolean visible)
    {
        GalleryDataProvider gdp = GalleryDataProvider.getInstance(mActivity);
        String ownerId = gdp.getOwnerId();
        String myId = AuthenticationProxy.getSimpleUserId("");
        if (!ownerId.equals(myId))
        {
            mActivity.getActionBarHelper().setActionBarItemVisibility(R.id.menu_love, View.GONE);
            return;
        }
        if (visible)
        {
            mActivity.getActionBarHelper().setActionBarItemVisibility(R.id.menu_love, View.VISIBLE);
        }
        else
        {
            mActivity.getActionBarHelper().setActionBarItemVisibility(R.id.menu_love, View.GONE);
        }
    }

    /**
     * Same owner rule as the love item, applied to the import item.
     */
    private void setVisibilityForImportItem(boolean visible)
    {
        GalleryDataProvider gdp = GalleryDataProvider.getInstance(mActivity);
        String ownerId = gdp.getOwnerId();
        String myId = AuthenticationProxy.getSimpleUserId("");
        if (!ownerId.equals(myId))
        {
            mActivity.getActionBarHelper().setActionBarItemVisibility(R.id.menu_import, View.GONE);
            return;
        }
        if (visible)
        {
            mActivity.getActionBarHelper().setActionBarItemVisibility(R.id.menu_import, View.VISIBLE);
        }
        else
        {
            mActivity.getActionBarHelper().setActionBarItemVisibility(R.id.menu_import, View.GONE);
        }
    }

}
