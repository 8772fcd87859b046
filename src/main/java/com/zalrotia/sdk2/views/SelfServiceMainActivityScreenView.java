/*
 * Drives a self-service main screen as a lifecycle observer: when the owning lifecycle reaches
 * ON_CREATE it looks up every view, restores values kept in static fields, and wires the three
 * menu toggle buttons. On each resume a global-layout listener measures the content, upload and
 * review menus once, stores their natural heights in dp and collapses them to zero, so later
 * toggles can animate between zero and those heights. The three menus are coordinated: hiding
 * content also hides upload, showing content hides review, and showing review collapses content.
 * The host fills the screen through public setters for click listeners, customer and contact data,
 * flow-dependent texts, settings, upload progress and the photo, video and attachment adapters.
 * These setters read view fields that stay null until ON_CREATE has run.
 */
package com.zalrotia.sdk2.views;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.LvgConf;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.AnimationUtils;
import com.zalrotia.sdk.utils.CommonUtils;
import com.zalrotia.sdk.utils.ImageUtils;
import com.zalrotia.sdk.utils.TextFormatterUtils;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.adapters.AttachmentsAdapter;
import com.zalrotia.sdk2.adapters.LvgBaseAdapter;
import com.zalrotia.sdk2.adapters.PhotosAdapter;
import com.zalrotia.sdk2.adapters.VideosAdapter;

import java.util.Locale;

import restmodule.models.profile.UserProfile;
import restmodule.models.setting.LvgSettings;
import restmodule.models.ticket.Contact;
import restmodule.models.ticket.TicketDetailed;

/**
 * The lifecycle only calls the annotated onCreate and onResume once this object is registered as
 * an observer of the screen's lifecycle.
 */
public class SelfServiceMainActivityScreenView implements LifecycleObserver {
    /**
     * Menu animation durations in milliseconds. They are passed to
     * ViewPropertyAnimator.setDuration and to AnimationUtils.resizeWithAnimation.
     */
    private final static int UPLOAD_ANIMATION_DURATION = 300;
    private final static int CONTENT_ANIMATION_DURATION = 500;
    private final static int REVIEW_ANIMATION_DURATION = 500;
    private final View activityRoot;
    private ViewCallback callback;
    /**
     * Starts true because the content menu is laid out expanded. The first measurement pass calls
     * showOrHideContentMenu(false, 0), and that call returns early unless this flag is true.
     */
    private boolean isContentMenuShowing = true;
    private boolean isUploadMenuShowing;
    private boolean isReviewMenuShowing;
    private View backButton;
    private ImageView uploadDummyDivider;
    private TextView toolbarTitle;
    private ImageView contactAvatar;
    private TextView contactName;
    private TextView contactFirm;
    private LinearLayout contactInfoRoot;
    private TextView customerName;
    private LinearLayout customerNameRoot;
    private TextView customerAddress;
    private View customerAddressRoot;
    private LvgUploadingFilesView progressUploadingFiles;
    private LinearLayout contentButtonBackground;
    private LinearLayout reviewButtonBackground;
    private LinearLayout reviewSecondMenuBackground;
    private LinearLayout recordOfflineVideo;
    private View galleryButton;
    private View recordLiveButton;
    private View noteButton;
    private View backupButton;
    private View contentButton;
    private LinearLayout uploadMenuRoot;
    private View uploadRootButton;
    private ImageView ivRecordLiveVideoIcon;
    private View customerRoot;
    private View reviewClaimButton;
    private View emailButton;
    private View attachmentButton;
    private View scanButton;
    private View ivNoteIcon;
    private View ivEmailIcon;
    private View ivPhoneIcon;
    private View contentMenuRoot;
    private Context context;
    private TextView tvRecordLiveVideoName;
    private TextView tvReviewButtonName;
    private TextView plusButtonAttachmentsTitle;
    private SquareRelativeLayout plusButtonAttachments;
    private SquareRelativeLayout plusButtonPictures;
    private SquareRelativeLayout plusButtonVideo;
    private TextView plusButtonVideoTitle;
    private TextView plusButtonPicturesTitle;
    private View phoneButton;
    private TextView tvMyClaim;
    private View reviewRoot;
    private LinearLayout reviewSecondMenuRoot;
    private TextView tvUploadContentButtonName;
    private TextView tvRecordOfflineVideoTitle;
    /**
     * Per-instance flags. They make each menu's natural height be captured only once, even though
     * onResume registers the layout listener again on every resume.
     */
    private boolean isContentMenuMeasured;
    private boolean isUploadMenuMeasured;
    private boolean isReviewMenuMeasured;
    /**
     * Heights in dp, converted from measured pixels. They are the expanded targets for the resize
     * animations.
     */
    private int reviewMenuHeightDp;
    private int uploadMenuHeightDp;
    private int contentMenuHeightDp;
    private int recordOfflineVideoHeightDp;
    private TextView tvNotesTitle;
    private View ivPlusVideo;
    private View ivPlusPictures;
    private View ivPlusAttachments;
    /**
     * These static fields outlive this instance. restoreDataIfExist copies them into a newly
     * created view, and clearStoredValues resets most of them.
     */
    private static boolean isRecordOfflineVideoButtonDisabled;
    private static String storedPageTitle;
    private static String storedCustomerName;
    private static String storedCustomerAddress;
    private static boolean isCustomerNameDisabled;
    private static SpannableString storedContactName;
    private static String storedContactFirm;
    private static boolean isCustomerAddressDisabled;
    private static boolean isContactFirmDisabled;
    private static UserProfile storedContact;
    private RecyclerView attachmentList;
    private AttachmentsAdapter attachmentAdapter;
    private PhotosAdapter photoAdapter;
    private VideosAdapter videoAdapter;
    private RecyclerView videoList;
    private RecyclerView photoList;
    /**
     * Static so that a recreated screen re-applies the review block state once the review menu is
     * measured.
     */
    private static boolean isReviewBlockEnabled;
    private View dummyNote;

    /**
     * Only keeps the root, callback and context. Views are looked up later in initUi, on
     * ON_CREATE.
     */
    public SelfServiceMainActivityScreenView(View root, ViewCallback callback) {
        activityRoot = root;
        this.callback = callback;
        context = root.getContext();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    private void onCreate() {
        initUi();
    }

    private void initUi() {
        // The back button is shown only when the self-service flow has more than one claim, for
        // example two claims show it and one claim hides it.
        boolean isReviewClaimVisible = Claims.getSelfServiceFlowClaimsCount() > 1;
        reviewRoot = activityRoot.findViewById(R.id.reviewRoot);
        backButton = activityRoot.findViewById(R.id.backButton);
        backButton.setVisibility(isReviewClaimVisible ? View.VISIBLE : View.GONE);
        toolbarTitle = activityRoot.findViewById(R.id.toolbarTitle);
        customerRoot = activityRoot.findViewById(R.id.customerRoot);
        customerName = activityRoot.findViewById(R.id.customerName);
        customerNameRoot = activityRoot.findViewById(R.id.customerNameRoot);
        contactInfoRoot = activityRoot.findViewById(R.id.contactInfoRoot);
        customerAddress = activityRoot.findViewById(R.id.customerAddress);
        customerAddressRoot = activityRoot.findViewById(R.id.customerAddressRoot);
        contactAvatar = activityRoot.findViewById(R.id.contactAvatar);
        contactName = activityRoot.findViewById(R.id.contactName);
        contactFirm = activityRoot.findViewById(R.id.contactFirm);
        contentMenuRoot = activityRoot.findViewById(R.id.contentMenuRoot);
        contentButton = activityRoot.findViewById(R.id.contentButton);
        contentButtonBackground = activityRoot.findViewById(R.id.contentButtonBackground);
        uploadMenuRoot = activityRoot.findViewById(R.id.uploadMenuRoot);
        uploadRootButton = activityRoot.findViewById(R.id.uploadRootButton);
        reviewSecondMenuRoot = activityRoot.findViewById(R.id.reviewSecondMenuRoot);
        reviewSecondMenuBackground = activityRoot.findViewById(R.id.reviewSecondMenuBackground);
        reviewClaimButton = activityRoot.findViewById(R.id.reviewClaimButton);
        reviewButtonBackground = activityRoot.findViewById(R.id.reviewButtonBackground);
        recordLiveButton = activityRoot.findViewById(R.id.recordLiveButton);
        tvReviewButtonName = activityRoot.findViewById(R.id.tvReviewButtonName);
        tvMyClaim = activityRoot.findViewById(R.id.tvMyClaim);
        tvUploadContentButtonName = activityRoot.findViewById(R.id.tvUploadContentButtonName);
        tvRecordLiveVideoName  = activityRoot.findViewById(R.id.tvRecordLiveVideoName);
        ivRecordLiveVideoIcon = activityRoot.findViewById(R.id.ivRecordLiveVideoIcon);
        recordOfflineVideo = activityRoot.findViewById(R.id.recordOfflineVideo);
        scanButton = activityRoot.findViewById(R.id.scanButton);
        galleryButton = activityRoot.findViewById(R.id.galleryButton);
        attachmentButton = activityRoot.findViewById(R.id.attachmentButton);
        emailButton = activityRoot.findViewById(R.id.emailButton);
        phoneButton = activityRoot.findViewById(R.id.phoneButton);
        noteButton = activityRoot.findViewById(R.id.noteButton);
        dummyNote = activityRoot.findViewById(R.id.dummyNote);
        ivNoteIcon = activityRoot.findViewById(R.id.ivNoteIcon);
        ivEmailIcon = activityRoot.findViewById(R.id.ivEmailIcon);
        ivPhoneIcon = activityRoot.findViewById(R.id.ivPhoneIcon);
        progressUploadingFiles = activityRoot.findViewById(R.id.progressUploadingFiles);
        uploadDummyDivider = activityRoot.findViewById(R.id.uploadDummyDivider);
        photoList = activityRoot.findViewById(R.id.photoList);
        videoList = activityRoot.findViewById(R.id.videoList);
        attachmentList = activityRoot.findViewById(R.id.attachmentList);
        plusButtonAttachmentsTitle = activityRoot.findViewById(R.id.plusButtonAttachmentsTitle);
        plusButtonPicturesTitle = activityRoot.findViewById(R.id.plusButtonPicturesTitle);
        plusButtonVideoTitle = activityRoot.findViewById(R.id.plusButtonVideoTitle);
        plusButtonAttachments = activityRoot.findViewById(R.id.plusButtonAttachments);
        plusButtonVideo = activityRoot.findViewById(R.id.plusButtonVideo);
        plusButtonPictures = activityRoot.findViewById(R.id.plusButtonPictures);
        backupButton = activityRoot.findViewById(R.id.backupButton);
        // The backup button's visibility comes from the shared configuration once per creation. It
        // is not re-evaluated later.
        backupButton.setVisibility(CommonSingleton.getInstance().getLvgConf().isBackUpEnabled() ? View.VISIBLE : View.GONE);
        tvNotesTitle = activityRoot.findViewById(R.id.tvNotesTitle);
        ivPlusAttachments = activityRoot.findViewById(R.id.ivPlusAttachments);
        ivPlusPictures = activityRoot.findViewById(R.id.ivPlusPictures);
        ivPlusVideo = activityRoot.findViewById(R.id.ivPlusVideo);
        tvRecordOfflineVideoTitle = activityRoot.findViewById(R.id.tvRecordOfflineVideoTitle);
        // The offline-record title is passed through TextFormatterUtils with "(" as its marker
        // string.
        tvRecordOfflineVideoTitle.setText(TextFormatterUtils.getTextWithFormat(context.getString(R.string.record_my_own_video),"(",
                true, false, true));
        CommonUtils.setTextNormalSize(tvRecordLiveVideoName,R.dimen.self_record_live_button_text_size);
        CommonUtils.setTextNormalSize(tvUploadContentButtonName,R.dimen.self_upload_content_button_text_size);
        CommonUtils.setTextNormalSize(tvReviewButtonName,R.dimen.self_upload_content_button_text_size);
        CommonUtils.setTextNormalSize(plusButtonPicturesTitle,R.dimen.self_review_plus_button_text_size);
        CommonUtils.setTextNormalSize(plusButtonAttachmentsTitle,R.dimen.self_review_plus_button_text_size);
        CommonUtils.setTextNormalSize(plusButtonVideoTitle,R.dimen.self_review_plus_button_text_size);

        // The upload progress text size is given in pixels that are not scaled by the user's font
        // setting, unlike the sizes set above.
        progressUploadingFiles.setTextSize(CommonUtils.pxNotScaledByDimension(R.dimen.item_upload_file_text_size));

        // All three media lists scroll horizontally and are not reversed.
        photoList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        videoList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        attachmentList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));

        // Runs after every view lookup, because it writes into those views. It runs before
        // listeners are attached.
        restoreDataIfExist();

        setInnerListeners();
    }

    private void restoreDataIfExist() {
        // Uses the same marker and flags as setTitle, so a restored title is formatted exactly as
        // when it was first set.
        toolbarTitle.setText(TextFormatterUtils.getTextWithFormat(storedPageTitle,"#", false, true,
                true));
        customerName.setText(storedCustomerName);
        customerAddress.setText(storedCustomerAddress);
        contactName.setText(storedContactName);
        contactFirm.setText(storedContactFirm);

        // Rows whose stored value was empty when it was set stay hidden after recreation.
        customerNameRoot.setVisibility(isCustomerNameDisabled ? View.GONE : View.VISIBLE);
        customerAddressRoot.setVisibility(isCustomerAddressDisabled ? View.GONE : View.VISIBLE);
        contactFirm.setVisibility(isContactFirmDisabled ? View.GONE : View.VISIBLE);

        // Reloads the avatar from the stored profile, using the same placeholder and error
        // drawable as fillContact.
        ImageUtils.loadSmallUserAvatar(contactAvatar, storedContact, R.drawable.ic_user_vector,
                R.drawable.ic_user_vector);
    }

    /**
     * Resets the static values so the next screen instance starts without the previous customer,
     * contact or title. Views already showing data in this instance are not changed.
     */
    public void clearStoredValues() {
        isRecordOfflineVideoButtonDisabled = false;
        isCustomerAddressDisabled = false;
        isContactFirmDisabled = false;
        isReviewBlockEnabled = false;
        storedCustomerAddress = null;
        storedCustomerName = null;
        storedContactName = null;
        storedContactFirm = null;
        storedPageTitle = null;
        storedContact = null;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    private void onResume() {
        // Measurement must wait for a layout pass, so it is deferred to a global-layout listener
        // rather than done here.
        measurementAndHideButtons();
    }

    private void measurementAndHideButtons() {
        // onGlobalLayout runs after layout, when getMeasuredHeight returns the menus' natural
        // expanded sizes.
        uploadMenuRoot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Captures the review menu's natural height, then collapses it to zero. After that
                // it re-applies the stored review block state, which also sets the divider height.
                if (!isReviewMenuMeasured) {
                    isReviewMenuMeasured = true;
                    reviewMenuHeightDp = CommonUtils.pxToDp(reviewSecondMenuRoot.getMeasuredHeight());
                    ViewGroup.LayoutParams params = reviewSecondMenuRoot.getLayoutParams();
                    params.height = 0;
                    reviewSecondMenuRoot.setLayoutParams(params);
                    setReviewBlockAsEnabled(isReviewBlockEnabled);
                }

                if (!isUploadMenuMeasured) {
                    isUploadMenuMeasured = true;
                    // Detaches the listener once the upload menu has been measured. The remaining
                    // blocks still run in this same callback.
                    uploadMenuRoot.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    uploadMenuHeightDp = CommonUtils.pxToDp(uploadMenuRoot.getMeasuredHeight());
                    ViewGroup.LayoutParams params = uploadMenuRoot.getLayoutParams();
                    params.height = 0;
                    uploadMenuRoot.setLayoutParams(params);
                }
                if (!isContentMenuMeasured) {
                    isContentMenuMeasured = true;
                    // The upload menu's height is subtracted so the stored content height excludes
                    // it. For example, 300 dp measured with a 120 dp upload menu stores 180 dp.
                    contentMenuHeightDp = CommonUtils.pxToDp(contentMenuRoot.getMeasuredHeight()) - uploadMenuHeightDp;
                    recordOfflineVideoHeightDp = CommonUtils.pxToDp(recordOfflineVideo.getMeasuredHeight());
                    // With a duration of 0 the content menu collapses at once, so the screen opens
                    // with the content menu closed.
                    showOrHideContentMenu(false, 0);
                }
            }
        });
    }

    /**
     * Stores the state statically so a recreated view applies it again after measurement. When
     * enabled, the upload divider is held at its fixed height instead of animating.
     */
    public void setReviewBlockAsEnabled(boolean isEnabled) {
        isReviewBlockEnabled = isEnabled;
        reviewSecondMenuBackground.setVisibility(isEnabled ? View.VISIBLE : View.GONE);
        reviewRoot.setVisibility(isEnabled ? View.VISIBLE : View.GONE);
        setUploadDummyDividerHeight(isEnabled);
    }

    private void setInnerListeners() {
        backButton.setOnClickListener(v -> {
            if (callback != null) {
                callback.onViewBackPressed();
            }
        });
        // Each button flips its menu. The show/hide methods also close the conflicting menus.
        contentButton.setOnClickListener(v -> showOrHideContentMenu(!isContentMenuShowing, CONTENT_ANIMATION_DURATION));
        uploadRootButton.setOnClickListener(v -> showOrHideUploadMenu(!isUploadMenuShowing));
        reviewClaimButton.setOnClickListener(v -> showOrHideReviewMenu(!isReviewMenuShowing));
    }

    /**
     * Each setter replaces the click listener of one control. The host decides what each action
     * does.
     */
    public void setOfflineButtonListener(View.OnClickListener onClickListener) {
        recordOfflineVideo.setOnClickListener(onClickListener);
    }

    public void setScanButtonListener(View.OnClickListener onClickListener) {
        scanButton.setOnClickListener(onClickListener);
    }

    public void setGalleryButtonListener(View.OnClickListener onClickListener) {
        galleryButton.setOnClickListener(onClickListener);
    }

    public void setAttachmentButtonListener(View.OnClickListener onClickListener) {
        attachmentButton.setOnClickListener(onClickListener);
    }

    /**
     * The icon gets the same listener as the button, so tapping either one triggers the email
     * action. The phone and note setters below do the same.
     */
    public void setEmailButtonListener(View.OnClickListener onClickListener) {
        emailButton.setOnClickListener(onClickListener);
        ivEmailIcon.setOnClickListener(onClickListener);
    }

    public void setPhoneButtonListener(View.OnClickListener onClickListener) {
        phoneButton.setOnClickListener(onClickListener);
        ivPhoneIcon.setOnClickListener(onClickListener);
    }

    public void setNoteButtonListener(View.OnClickListener onClickListener) {
        noteButton.setOnClickListener(onClickListener);
        ivNoteIcon.setOnClickListener(onClickListener);
    }

    public void setProgressListener(View.OnClickListener onClickListener) {
        progressUploadingFiles.setOnClickListener(onClickListener);
    }

    public void setPlusButtonPicturesListener(View.OnClickListener onClickListener) {
        plusButtonPictures.setOnClickListener(onClickListener);
    }

    public void setPlusButtonVideoListener(View.OnClickListener onClickListener) {
        plusButtonVideo.setOnClickListener(onClickListener);
    }

    public void setPlusButtonAttachment(View.OnClickListener onClickListener) {
        plusButtonAttachments.setOnClickListener(onClickListener);
    }

    /**
     * The raw title is kept so restoreDataIfExist can format it the same way after recreation.
     */
    public void setTitle(String title) {
        toolbarTitle.setText(TextFormatterUtils.getTextWithFormat(title, "#",
                false, true, true));
        storedPageTitle = title;
    }

    /**
     * The whole address row is the tap target for the map action.
     */
    public void setOnMapClickListener(View.OnClickListener onClickListener) {
        customerAddressRoot.setOnClickListener(onClickListener);
    }

    /**
     * A null or empty value hides its row. The hidden flags are stored statically together with
     * the texts.
     */
    public void fillCustomer(String customerName, String customerAddress) {
        SelfServiceMainActivityScreenView.storedCustomerName = customerName;
        SelfServiceMainActivityScreenView.storedCustomerAddress = customerAddress;

        isCustomerAddressDisabled = TextUtils.isEmpty(customerAddress);
        isCustomerNameDisabled = TextUtils.isEmpty(customerName);
        this.customerName.setText(customerName);
        this.customerAddress.setText(customerAddress);
        customerAddressRoot.setVisibility(isCustomerAddressDisabled ? View.GONE : View.VISIBLE);
        customerNameRoot.setVisibility(isCustomerNameDisabled ? View.GONE : View.VISIBLE);
    }

    /**
     * A null contact hides the whole contact block and returns before anything is stored. The
     * previously stored contact, name and firm stay for restoring.
     */
    public void fillContact(UserProfile contact) {
        if (contact == null) {
            contactInfoRoot.setVisibility(View.GONE);
            return;
        }
        storedContact = contact;
        Contact user = UserProfile.castToContact(contact);
        ImageUtils.loadSmallUserAvatar(contactAvatar, contact, R.drawable.ic_user_vector,
                R.drawable.ic_user_vector);

        // The display name is joined to the contact type with " - ".
        String contactFullName = TextFormatterUtils.contactDisplayedName(user);
        String contactDescription = getContactType(user);

        String description = contactFullName + " - " + contactDescription;
        SpannableString styledName = new SpannableString(description);
        // Two spans split the text. For a 7-character name, characters 0 to 6 are bold and
        // everything from index 7 (" - " plus the type) is italic.
        styledName.setSpan(new StyleSpan(Typeface.ITALIC), contactFullName.length(), styledName.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        styledName.setSpan(new StyleSpan(Typeface.BOLD), 0, contactFullName.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        contactName.setText(styledName);
        contactFirm.setText(user.getTenantName());

        // An empty tenant name hides the firm line. The flag is stored so the same state is
        // restored.
        isContactFirmDisabled = TextUtils.isEmpty(user.getTenantName());
        contactFirm.setVisibility(isContactFirmDisabled ? View.GONE : View.VISIBLE);

        // The styled span itself is stored, so restoreDataIfExist brings back the bold and italic
        // parts.
        storedContactName = styledName;
        storedContactFirm = user.getTenantName();
    }

    /**
     * Matching ignores case, so "adjuster" and "ADJUSTER" both give the adjuster label. Any other
     * value, including null, falls back to the point-of-contact label, because
     * equalsIgnoreCase(null) returns false.
     */
    private String getContactType(Contact contact) {
        String contactType = contact.getContactType();
        if (Contact.ADJUSTER.equalsIgnoreCase(contactType)) {
            return context.getString(R.string.adjuster);
        } else if (Contact.ESTIMATOR.equalsIgnoreCase(contactType)) {
            return context.getString(R.string.estimator);
        } else {
            //POINT_OF_CONTACT is the default one
            return context.getString(R.string.point_of_contact);
        }
    }

    /**
     * Returns at once if the menu is already in the requested state. Hiding first closes the
     * upload menu, and showing first closes the review menu, so these menus never end up open
     * together.
     */
    private void showOrHideContentMenu(boolean show, int time) {
        if (isContentMenuShowing == show) {
            return;
        }
        if (!show && isUploadMenuShowing) {
            showOrHideUploadMenu(false);
        }
        if (show && isReviewMenuShowing) {
            showOrHideReviewMenu(false);
        }
        // When the offline button is disabled its height is left out of the target. For example,
        // 180 dp minus a 50 dp button animates to 130 dp.
        int height = isRecordOfflineVideoButtonDisabled ? contentMenuHeightDp - recordOfflineVideoHeightDp : contentMenuHeightDp;

        // The offline button gets wrap-content height when enabled and zero height when disabled.
        // Its space then matches the height chosen above.
        boolean wrapContent = !isRecordOfflineVideoButtonDisabled;
        ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                wrapContent ? ViewGroup.LayoutParams.WRAP_CONTENT : 0);
        recordOfflineVideo.setLayoutParams(layoutParams);

        // The flag is set before the animations start, so a toggle tapped during an animation
        // targets the opposite state.
        isContentMenuShowing = show;
        // Only the height changes, between 0 and the computed dp value. The width stays at the
        // measured width.
        AnimationUtils.resizeWithAnimation(contentMenuRoot, contentMenuRoot.getMeasuredWidth(), contentMenuRoot.getMeasuredWidth(),
                show ? 0 : height,
                show ? height : 0, time);

        // The menu and the content button background fade together with the resize: opaque when
        // shown, transparent when hidden.
        contentMenuRoot.animate().alpha(show ? 1 : 0).setDuration(time);

        contentButtonBackground.animate().alpha(show ? 1 : 0).setDuration(time);
        // The divider moves opposite to the content menu: it collapses when the menu opens and
        // grows when the menu closes.
        setUploadDummyDividerHeight(show);
    }

    private void setUploadDummyDividerHeight(boolean show) {
        // Converts the divider dimension from pixels to dp, because resizeWithAnimation is given
        // dp values like the menu heights.
        int pxToDp = CommonUtils.pxToDp(context.getResources().getDimensionPixelSize(R.dimen.self_upload_dummy_divider_height));
        // Without the review block, the divider animates from full to zero when shown is true and
        // from zero to full otherwise. With the block, it is fixed at full height, converted back
        // to pixels.
        if (!isReviewBlockEnabled) {
            AnimationUtils.resizeWithAnimation(uploadDummyDivider, uploadDummyDivider.getMeasuredWidth(), uploadDummyDivider.getMeasuredWidth(),
                    show ? pxToDp : 0, show ? 0 : pxToDp, CONTENT_ANIMATION_DURATION);
        } else {
            ViewGroup.LayoutParams layoutParams = uploadDummyDivider.getLayoutParams();
            layoutParams.height = CommonUtils.dpToPx(pxToDp);
            uploadDummyDivider.setLayoutParams(layoutParams);
        }
    }

    /**
     * Returns early if the menu is already in the requested state.
     */
    private void showOrHideUploadMenu(boolean show) {
        if (isUploadMenuShowing == show) {
            return;
        }
        isUploadMenuShowing = show;
        // Before opening, the content root is switched back to wrap-content height, so it can grow
        // with the expanding upload menu instead of keeping its last height.
        if (show) {
            ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            contentMenuRoot.setLayoutParams(layoutParams);
        }
        // Animates the upload menu between 0 and its measured dp height.
        AnimationUtils.resizeWithAnimation(uploadMenuRoot, uploadMenuRoot.getMeasuredWidth(), uploadMenuRoot.getMeasuredWidth(),
                show ? 0 : uploadMenuHeightDp,
                show ? uploadMenuHeightDp : 0, UPLOAD_ANIMATION_DURATION);
    }

    private void showOrHideReviewMenu(boolean show) {
        if (isReviewMenuShowing == show) {
            return;
        }
        // The flag is set before collapsing content. Opening review while content or upload is
        // open collapses the content menu, which also closes upload.
        isReviewMenuShowing = show;
        if (show && isContentMenuShowing || show && isUploadMenuShowing) {
            showOrHideContentMenu(false, CONTENT_ANIMATION_DURATION);
        }
        AnimationUtils.resizeWithAnimation(reviewSecondMenuRoot, reviewSecondMenuRoot.getMeasuredWidth(), reviewSecondMenuRoot.getMeasuredWidth(),
                show ? 0 : reviewMenuHeightDp,
                show ? reviewMenuHeightDp : 0, REVIEW_ANIMATION_DURATION);

        // alphaBy(0) leaves transparency unchanged. It only serves as a timed animation whose
        // listener swaps the background, to the menu drawable before opening and to plain white
        // after closing.
        reviewSecondMenuBackground.animate().alphaBy(0).setDuration(REVIEW_ANIMATION_DURATION).setListener(new AnimationUtils.AnimatorListener() {
            @Override
            public void beforeStart(Animator animator) {
                if (show) {
                    reviewSecondMenuBackground.setBackground(context.getDrawable(R.drawable.self_review_second_menu_background));
                }
            }

            @Override
            public void afterEnd(Animator animator) {
                if (!show) {
                    reviewSecondMenuBackground.setBackground(context.getDrawable(R.color.white));
                }
            }
        });
        // The review button background is made visible before it fades in and is set to GONE after
        // it fades out, so it takes no space while closed.
        reviewButtonBackground.animate().alpha(show ? 1 : 0).setDuration(REVIEW_ANIMATION_DURATION).setListener(
                new AnimationUtils.AnimatorListener() {
                    @Override
                    public void beforeStart(Animator animator) {
                        if (show) {
                            reviewButtonBackground.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void afterEnd(Animator animator) {
                        if (!show) {
                            reviewButtonBackground.setVisibility(View.GONE);
                        }
                    }
                });
    }

    /**
     * The live-record listener is attached whatever the flow. Strings other than the four cases
     * leave the texts and the offline flag unchanged. uiFlow must not be null, because switching
     * on a null String throws NullPointerException.
     */
    public void updateViewByFlow(String uiFlow, View.OnClickListener buttonListener) {
        recordLiveButton.setOnClickListener(buttonListener);
        switch (uiFlow) {
            case "disabled":
                tvRecordLiveVideoName.setText(context.getText(R.string.record_video));
                ivRecordLiveVideoIcon.setImageResource(R.drawable.ic_offline_record);
                // The photo and disabled flows hide the offline record button, which shrinks the
                // content menu the next time it is shown or hidden.
                isRecordOfflineVideoButtonDisabled = true;
                tvUploadContentButtonName.setText(context.getText(R.string.upload_other_content));
                break;
            case "photo":
                tvRecordLiveVideoName.setText(context.getText(R.string.take_photos));
                ivRecordLiveVideoIcon.setImageResource(R.drawable.ic_offline_record);
                isRecordOfflineVideoButtonDisabled = true;
                tvUploadContentButtonName.setText(context.getText(R.string.upload_other_content));
                break;
            case "live":
                tvRecordLiveVideoName.setText(context.getText(R.string.stream_live_video));
                ivRecordLiveVideoIcon.setImageResource(R.drawable.ic_self_photo_camera);
                isRecordOfflineVideoButtonDisabled = false;
                tvUploadContentButtonName.setText(context.getText(R.string.record_and_upload));
                break;
            case "voip":
                tvRecordLiveVideoName.setText(context.getText(R.string.connect_and_stream));
                ivRecordLiveVideoIcon.setImageResource(R.drawable.ic_self_photo_camera);
                isRecordOfflineVideoButtonDisabled = false;
                tvUploadContentButtonName.setText(context.getText(R.string.record_and_upload));
                break;
        }
    }

    /**
     * The server's ticket label is inserted into both button label templates, formatted with the
     * default locale.
     */
    public void updateViewBySettings(LvgConf conf, LvgSettings lvgSettings, Claims claim) {
        updateMenuNotesVisibility(lvgSettings, claim);
        String pattern = CommonSingleton.getInstance().getServerSetting().getTicketLabel();
        String buttonName = String.format(Locale.getDefault(), LvgApplication.toString(R.string.my_custom_label), pattern);
        String reviewButtonName = String.format(Locale.getDefault(), LvgApplication.toString(R.string.review_my_custom_label), pattern);

        tvMyClaim.setText(buttonName);
        tvReviewButtonName.setText(reviewButtonName);
    }

    /**
     * Notes are hidden if either the claim's ticket JSON or the settings disable them. The
     * settings are checked only when the claim did not already disable notes.
     */
    private void updateMenuNotesVisibility(LvgSettings lvgSettings, Claims claim) {
        boolean notesDisabled = false;
        if (claim != null && claim.getJson() != null) {
            notesDisabled = TicketDetailed.parseTicketFromJson(claim.getJson()).isNotesDisabled();
        }

        if (!notesDisabled && lvgSettings != null) {
            notesDisabled = lvgSettings.isNotesDisabled();
        }
        // The dummy view takes the note button's place while notes are hidden, and the two are
        // never visible together.
        noteButton.setVisibility(notesDisabled ? View.GONE : View.VISIBLE);
        dummyNote.setVisibility(notesDisabled ? View.VISIBLE : View.GONE);
    }

    public void disableProgress() {
        progressUploadingFiles.disableProgress();
    }

    /**
     * Updates are ignored while progress is disabled, so enableProgress must come first.
     */
    public void setProgress(int progress) {
        if (progressUploadingFiles.isProgressEnabled()) {
            progressUploadingFiles.setProgress(progress);
        }
    }

    public void enableProgress(int progress) {
        progressUploadingFiles.enableProgress(progress);
    }

    /**
     * Binding an adapter also refreshes the count tile from the adapter's current item count.
     * Items show the count title, and an empty list shows the plus icon instead. The video and
     * attachment setters follow the same pattern.
     */
    public void setPhotoAdapter(PhotosAdapter adapter, LvgBaseAdapter.OnAdapterClickListener listener) {
        photoList.setAdapter(adapter);
        photoAdapter = adapter;
        adapter.setAdapterClickListener(listener);
        int itemCount = adapter.getItemCount();
        plusButtonPicturesTitle.setVisibility(itemCount>0 ? View.VISIBLE : View.GONE);
        ivPlusPictures.setVisibility(itemCount>0 ? View.GONE : View.VISIBLE);
        String sizeText = getSizeText(itemCount);
        plusButtonPicturesTitle.setText(sizeText);
    }

    public void setVideoAdapter(VideosAdapter adapter, LvgBaseAdapter.OnAdapterClickListener listener) {
        videoList.setAdapter(adapter);
        videoAdapter = adapter;
        adapter.setAdapterClickListener(listener);
        int itemCount = adapter.getItemCount();
        plusButtonVideoTitle.setVisibility(itemCount>0 ? View.VISIBLE : View.GONE);
        ivPlusVideo.setVisibility(itemCount>0 ? View.GONE : View.VISIBLE);
        String sizeText = getSizeText(itemCount);
        plusButtonVideoTitle.setText(sizeText);
    }

    public void setAttachmentAdapter(AttachmentsAdapter adapter, LvgBaseAdapter.OnAdapterClickListener listener) {
        attachmentList.setAdapter(adapter);
        attachmentAdapter = adapter;
        adapter.setAdapterClickListener(listener);
        int itemCount = adapter.getItemCount();
        ivPlusAttachments.setVisibility(itemCount>0 ? View.GONE : View.VISIBLE);
        plusButtonAttachmentsTitle.setVisibility(itemCount > 0 ? View.VISIBLE : View.GONE);
        String sizeText = getSizeText(itemCount);
        plusButtonAttachmentsTitle.setText(sizeText);
    }

    /**
     * For three items this returns "+ 3" and "More" on a second line.
     */
    private String getSizeText(int itemCount) {
        return "+ " + itemCount + "\n More";
    }

    /**
     * If any list's layout is frozen, the method retries itself every 300 ms on the main looper
     * until none is frozen. It then smooth-scrolls each non-empty list back to its first item.
     */
    public void setAdaptersToStartPosition() {
        boolean canMoveList = videoList.isLayoutFrozen() || photoList.isLayoutFrozen() || attachmentList.isLayoutFrozen();
        if (canMoveList) {
            new Handler(context.getMainLooper()).postDelayed(this::setAdaptersToStartPosition, 300);
            return;
        }
        if (videoList.getAdapter() != null && videoList.getAdapter().getItemCount() > 0) {
            // Posting defers the scroll until after the list's pending layout work on its message
            // queue.
            videoList.post(() -> {
                videoList.smoothScrollToPosition(0);
            });
        }
        if (photoList.getAdapter() != null && photoList.getAdapter().getItemCount() > 0) {
            photoList.post(() -> {
                photoList.smoothScrollToPosition(0);
            });
        }
        if (attachmentList.getAdapter() != null && attachmentList.getAdapter().getItemCount() > 0) {
            attachmentList.post(() -> {
                attachmentList.smoothScrollToPosition(0);
            });
        }
    }

    public void setBackUpClickListener(View.OnClickListener backUpListener) {
        backupButton.setOnClickListener(backUpListener);
    }

    /**
     * Zero shows the send-note text. Exactly 10 is shown as "10+", and any other count is shown as
     * it is, so 11 shows "11".
     */
    public void setNotesCount(int notesCount) {
        String tvNotesTitleText;
        if (notesCount == 0) {
            tvNotesTitleText = context.getString(R.string.send_note);
        } else {
            String value = notesCount == 10 ? String.valueOf(notesCount) + "+" : String.valueOf(notesCount);
            tvNotesTitleText = context.getString(R.string.notes_count, value);
        }
        tvNotesTitle.setText(tvNotesTitleText);
    }

    /**
     * The back button calls onViewBackPressed, and only when a callback was passed to the
     * constructor.
     */
    public interface ViewCallback {
        void onViewBackPressed();

    }
}
