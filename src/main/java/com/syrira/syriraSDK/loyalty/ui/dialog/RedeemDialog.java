/*
 * Shows a loyalty popup as a dialog in one of several modes, chosen by an int type stored in the
 * fragment arguments. Types 1 and 5 show a claim result keyed by the payload's status code. Type 2
 * fetches an offer's detail view over the network by id, and type 3 builds a confirmation from the
 * payload's JSON. onCreate reads the arguments and resolves the theme's popup section and string
 * resolver. onViewCreated then binds the views, applies themed backgrounds and system bar colors,
 * fills the title, description and reward image for the type, and sets the OK label. The host
 * context must implement Listener, which receives confirm and close events, and the isClaiming and
 * sound flags are carried across recreation in the saved state.
 */
package com.syrira.syriraSDK.loyalty.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.syrira.syriraSDK.R;
import com.syrira.syriraSDK.Syrira;
import com.syrira.syriraSDK.api.ApiCallback;
import com.syrira.syriraSDK.network.request.RequestApi;
import com.syrira.syriraSDK.network.request.NetworkResponse;
import com.syrira.syriraSDK.image.loader.BitmapDownloader;
import com.syrira.syriraSDK.image.loader.Loader;
import com.syrira.syriraSDK.loyalty.LoyaltyManager;
import com.syrira.syriraSDK.loyalty.base.LoyaltyStringResolver;
import com.syrira.syriraSDK.loyalty.base.wrappers.WPImageView;
import com.syrira.syriraSDK.loyalty.base.wrappers.WPResizedText;
import com.syrira.syriraSDK.loyalty.base.wrappers.WPTextResizedButton;
import com.syrira.syriraSDK.loyalty.base.wrappers.WPTextView;
import com.syrira.syriraSDK.loyalty.base.wrappers.particlesystem.WPParticleSystem;
import com.syrira.syriraSDK.loyalty.base.wrappers.progress.WPBlinkLoader;
import com.syrira.syriraSDK.loyalty.model.base.DialogModel;
import com.syrira.syriraSDK.loyalty.model.base.WPAsset;
import com.syrira.syriraSDK.loyalty.model.base.WPBackground;
import com.syrira.syriraSDK.loyalty.model.base.WPColor;
import com.syrira.syriraSDK.loyalty.model.base.WPImage;
import com.syrira.syriraSDK.loyalty.model.loyalty.DetailView;
import com.syrira.syriraSDK.loyalty.model.loyalty.ItemsQueryModel;
import com.syrira.syriraSDK.loyalty.model.start.Card;
import com.syrira.syriraSDK.loyalty.model.start.Header;
import com.syrira.syriraSDK.loyalty.model.start.Popup;
import com.syrira.syriraSDK.utils.log.Logger2;
import com.syrira.syriraSDK.utils.SoundPlayer;
import com.syrira.syriraSDK.utils.json.JsonMapper;
import com.syrira.syriraSDK.utils.json.ModelParseException;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public final class RedeemDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Argument keys written by the newInstance factories and read back in onCreate; only the
     * offer-id factory stores ARG_OFFER_ID, so offerId is null for every other instance.
     */
    private static final String ARG_PAYLOAD = "payload";
    private static final String ARG_DIALOG_TYPE = "dialog_type";
    private static final String ARG_OFFER_ID = "OFFER_ID";

    /**
     * Theme's popup section; stays null when the theme has no loyalty section, and onViewCreated
     * then returns before any content is filled.
     */
    private Popup popup;
    /**
     * Assigned in onAttach, only when the host implements Listener; it is passed to every sound
     * played by this dialog.
     */
    private Context context;
    private ProgressBar progressBar;

    private String locale;

    /**
     * Set by setClaimingState and saved under "state", so a rebuilt view starts with the loader
     * running in place of the OK button.
     */
    public boolean isClaiming;

    private ImageView closeButton;
    private int dialogType;
    private String offerId;
    private NetworkResponse payload;
    protected WPImageView backgroundView;

    private WPImageView backgroundImageView;
    private WPParticleSystem starParticles;
    private WPImageView leftIconView;
    private WPImageView rightIconView;
    private WPImageView separatorView;
    /**
     * Package-private so SideViewCallback can set its image; it is assigned only in landscape, so
     * it stays null in portrait.
     */
    WPImageView sideView;

    private WPResizedText titleView;
    private WPTextView descriptionView;
    private ImageView rewardImage;

    public WPTextResizedButton okButton;
    public WPBlinkLoader loader;

    private LoyaltyManager loyaltyManager;
    private LoyaltyStringResolver stringResolver;
    private SoundPlayer soundPlayer;
    /**
     * Guards playSoundOnce: the first call on an instance plays its sound, and every later call,
     * whatever the name, is ignored.
     */
    private boolean playedOpenSound;
    private Listener listener;

    /**
     * Used for types 1, 3 and 5, whose branches read the payload's code or response; no offer id
     * is stored.
     */
    public static RedeemDialog newInstance(NetworkResponse payload, int dialogType) {
        RedeemDialog dialog = new RedeemDialog();
        Bundle args = new Bundle();
        args.putParcelable(ARG_PAYLOAD, payload);
        args.putInt(ARG_DIALOG_TYPE, dialogType);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Always type 2; no payload is stored, so the payload field stays null and only offerId feeds
     * the request.
     */
    public static RedeemDialog newInstance(String offerId) {
        RedeemDialog dialog = new RedeemDialog();
        Bundle args = new Bundle();
        args.putString(ARG_OFFER_ID, offerId);
        args.putInt(ARG_DIALOG_TYPE, 2);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Builds the payload from a status code alone; the result branch in onViewCreated switches on
     * that code.
     */
    public static RedeemDialog newInstance(int errorCode, int dialogType) {
        RedeemDialog dialog = new RedeemDialog();
        Bundle args = new Bundle();
        NetworkResponse payload = new NetworkResponse(errorCode, "");
        args.putParcelable(ARG_PAYLOAD, payload);
        args.putInt(ARG_DIALOG_TYPE, dialogType);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstance) {
        super.onCreate(savedInstance);
        if (getArguments() != null) {
            payload = getArguments().getParcelable(ARG_PAYLOAD);
            dialogType = getArguments().getInt(ARG_DIALOG_TYPE);
            offerId = getArguments().getString(ARG_OFFER_ID);
        }

        if (savedInstance != null)
            isClaiming = savedInstance.getBoolean("state");

        // setStyle has to run before the dialog is created, which is why it runs here rather than
        // in onCreateView.
        setStyle(STYLE_NORMAL, R.style.Theme_Transparent);

        loyaltyManager = LoyaltyManager.getInstance();
        locale = loyaltyManager.getLoyaltyLocale();

        // Without a loyalty section, popup and stringResolver stay null; every later use of them
        // in onViewCreated sits behind the same check, so this branch and that one must agree.
        if (loyaltyManager.theme.getLoyalty() != null) {
            popup = loyaltyManager.theme.getLoyalty().getPopup();
            stringResolver = new LoyaltyStringResolver(getActivity(), loyaltyManager);
            loyaltyManager.tracker.trackViewImpression("General Dialog");
        }
        soundPlayer = SoundPlayer.getInstance();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The no-title feature has to be requested before content is set on the window, which
        // happens once this method's view is installed.
        Objects.requireNonNull(getDialog().getWindow()).requestFeature(Window.FEATURE_NO_TITLE);
        // Layout 2 has its own view file. Every other layout value, and a theme without a loyalty
        // section (a retained dialog recreated after a later session start), share the default one.
        return inflater.inflate(loyaltyManager.theme.getLoyalty() != null && loyaltyManager.theme.getLoyalty().getLayout() == 2 ? R.layout.dialog_redeem2 : R.layout.dialog_redeem, container, false);
    }

    @Override
    public void onDestroyView() {
        // With a retained instance, clearing the dismiss message stops the pending dismiss from
        // being sent when the view is torn down for a configuration change, so the dialog survives
        // rotation.
        Dialog dialog = getDialog();
        if (dialog != null && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }

        super.onDestroyView();
        loyaltyManager.tracker.trackViewClose("redeem dialog");
        // loader is bound in onViewCreated, so this teardown expects the view to have been created
        // first.
        if (!loader.stopped)
            loader.stop();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // onCancel and the OK path check listener for null because it is cleared here.
        listener = null;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // "state" is read back in onCreate and the sound flag in onActivityCreated.
        outState.putBoolean("state", isClaiming);
        outState.putBoolean("playedScreenOpenSound", playedOpenSound);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Only the type 2 branch uses this request object.
        RequestApi requestApi = Syrira.getInstance().networkManager;
        // Captured once and reused for the detail background and the side view lookup.
        int orientation = getResources().getConfiguration().orientation;

        backgroundView = view.findViewById(R.id.screen_background);
        starParticles = view.findViewById(R.id.image_view_star);
        backgroundImageView = view.findViewById(R.id.background_image_view);
        titleView = view.findViewById(R.id.title_text_view);
        leftIconView = view.findViewById(R.id.imageViewLeft);
        rightIconView = view.findViewById(R.id.imageViewRight);
        separatorView = view.findViewById(R.id.imageViewBottom);
        rewardImage = view.findViewById(R.id.reward_item_image);
        descriptionView = view.findViewById(R.id.description_text_view);
        closeButton = view.findViewById(R.id.close_button);
        closeButton.setOnClickListener(this);
        progressBar = view.findViewById(R.id.progressBar);
        okButton = view.findViewById(R.id.ok_button);
        loader = view.findViewById(R.id.dotLoading1);
        okButton.setOnClickListener(this);

        // Each orientation takes its own card background and navigation bar color, and only the
        // first color of the bar style is parsed; Color.parseColor throws IllegalArgumentException
        // on text it cannot read.
        if (loyaltyManager.theme.getLoyalty() != null) {
            Card card = loyaltyManager.theme.getLoyalty().getCard();
            WPAsset background;
            boolean windowBackground = false;
            int navigationBar;
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

                background = card.getBackgroundP();
                navigationBar = Color.parseColor(card.getNavigationBarColorP().getStyle().getColor().getColors().get(0));
                // A color background fills the window with the navigation bar color, not the
                // background's own color; an image background is downloaded into backgroundView
                // instead.
                if (background instanceof WPColor) {
                    setWindowBackground(navigationBar);
                    windowBackground = true;
                } else if (background instanceof WPImage) {
                    loadBackgroundImage(backgroundView, (((WPImage) background).getUrl(locale)));
                }
            } else {
                background = card.getBackgroundL();
                navigationBar = Color.parseColor(card.getNavigationBarColorL().getStyle().getColor().getColors().get(0));
                if (background instanceof WPColor) {
                    setWindowBackground(navigationBar);
                    windowBackground = true;
                } else if (background instanceof WPImage) {
                    loadBackgroundImage(backgroundView, (((WPImage) background).getUrl(locale)));
                }
            }
            setSystemBarsColor(navigationBar);
            // The star particles stay visible only when particles are enabled and the color branch
            // ran; an image background, or any other asset type, hides them.
            if (!loyaltyManager.theme.getLoyalty().isEnableParticles() || !windowBackground)
                starParticles.setVisibility(View.GONE);
        }
        // Keeps this instance across configuration changes. It runs before the early returns, so
        // it applies even when the theme has no loyalty section.
        setRetainInstance(true);
        if (loyaltyManager.theme.getLoyalty() == null) {
            return;
        }

        if (popup == null) {
            return;
        }

        // Each header asset is shown only when both the asset and its view exist; findViewById
        // returns null for an id that the inflated layout lacks.
        Header header = loyaltyManager.theme.getLoyalty().getPopup().getHeader();
        if (header != null) {
            if (header.getLeftIcon() != null && leftIconView != null) {
                Syrira.getInstance().getImageLoader().display(loyaltyManager.theme.getLoyalty().getPopup().
                        getHeader().getLeftIcon().getUrl(locale), leftIconView);
            }
            if (header.getRightIcon() != null && rightIconView != null) {
                Syrira.getInstance().getImageLoader().display(loyaltyManager.theme.getLoyalty().getPopup().
                        getHeader().getRightIcon().getUrl(locale), rightIconView);
            }
            if (header.getSeparator() != null && separatorView != null) {
                Syrira.getInstance().getImageLoader().display(loyaltyManager.theme.getLoyalty().getPopup().
                        getHeader().getSeparator().getUrl(locale), separatorView);
            }
        }
        Syrira.getInstance().getImageLoader().display(loyaltyManager.theme.getLoyalty().getIcons().getCloseIcon().getUrl(locale), closeButton);
        // Types other than 1, 2, 3 and 5 fill no content here but still run the landscape and
        // claiming steps below.
        switch (dialogType) {
            // types 1 and 5 show the outcome of a claim, keyed by the payload's code
            case 1:
            case 5:
                // Local copy shadows the field; these types need a non-null payload, which only
                // the payload and code factories supply.
                NetworkResponse payload = this.payload;
                // Each code picks the title and description keys, the sound, whether the failure
                // image is shown and what is tracked. For example, code 105 plays the error sound,
                // shows the failure image and the no_internet strings, and tracks a "client"
                // error; 501 and 502 set only the server error texts.
                switch (payload.code) {
                    case 200:
                        // playSoundOnce plays at most one sound per dialog instance, including after
                        // recreation, because the flag is saved and restored.
                        playSoundOnce("claimSuccess");
                        okButton.setVisibility(View.VISIBLE);
                        Syrira.getInstance().getImageLoader().display(loyaltyManager.theme.getLoyalty()
                                .getRedemptionRandomSuccess().getUrl(locale), rewardImage);
                        titleView.setText(stringResolver.getLocalizedString("success_title"))
                                .applyStyle(popup.getHeader().getTitle().getStyle());
                        descriptionView.setDisplayText(stringResolver.getLocalizedString("success_purchase"))
                                .applyStyle(popup.getDescription().getStyle());
                        break;
                    case 555:
                        playSoundOnce("claimError");
                        Syrira.getInstance().getImageLoader().display(loyaltyManager.theme.getLoyalty()
                                .getRedemptionRandomFailure().getUrl(locale), rewardImage);
                        titleView.setText(stringResolver.getLocalizedString("server_error_title"))
                                .applyStyle(popup.getHeader().getTitle().getStyle());
                        descriptionView.setDisplayText(stringResolver.getLocalizedString("server_error_description"))
                                .applyStyle(popup.getDescription().getStyle());
                        loyaltyManager.tracker.trackError("Server unavailable.", payload.code, "server");
                        break;
                    case 501:
                    case 502:
                        playSoundOnce("claimError");
                        titleView.setText(stringResolver.getLocalizedString("server_error_title"))
                                .applyStyle(popup.getHeader().getTitle().getStyle());
                        descriptionView.setDisplayText(stringResolver.getLocalizedString("server_error_description"))
                                .applyStyle(popup.getDescription().getStyle());
                        loyaltyManager.tracker.trackError("Server unavailable.", payload.code, "server");
                        break;
                    case 916:
                    case 1000:
                        playSoundOnce("claimError");
                        okButton.setVisibility(View.VISIBLE);
                        Syrira.getInstance().getImageLoader().display(loyaltyManager.theme.getLoyalty()
                                .getRedemptionRandomFailure().getUrl(locale), rewardImage);
                        titleView.setText(stringResolver.getLocalizedString("reward_error_title"))
                                .applyStyle(popup.getHeader().getTitle().getStyle());
                        descriptionView.setDisplayText(stringResolver.getLocalizedString("reward_error_description"))
                                .applyStyle(popup.getDescription().getStyle());
                        break;
                    case 105:
                        playSoundOnce("claimError");
                        okButton.setVisibility(View.VISIBLE);
                        Syrira.getInstance().getImageLoader().display(loyaltyManager.theme.getLoyalty().
                                getRedemptionRandomFailure().getUrl(locale), rewardImage);
                        titleView.setText(stringResolver.getLocalizedString("no_internet_title"))
                                .applyStyle(popup.getHeader().getTitle().getStyle());
                        descriptionView.setDisplayText(stringResolver.getLocalizedString("no_internet_description"))
                                .applyStyle(popup.getDescription().getStyle());
                        loyaltyManager.tracker.trackError("No internet connection.", payload.code, "client");
                        break;
                    case 2000:
                        playSoundOnce("claimSuccess");
                        titleView.setText(stringResolver.getLocalizedString("success_title"))
                                .applyStyle(popup.getHeader().getTitle().getStyle());
                        descriptionView.setDisplayText(stringResolver.getLocalizedString("achievement_success_description"))
                                .applyStyle(popup.getDescription().getStyle());
                        break;
                    // For an unlisted code, the error text is parsed as JSON with title and
                    // description objects keyed by locale, e.g.
                    // {"title":{"en":"A"},"description":{"en":"B"}} with locale "en" shows A and B
                    // plus the failure image. A malformed text or a missing key throws
                    // JSONException and falls back to the general strings without an image.
                    default:
                        playSoundOnce("claimError");
                        try {
                            JSONObject genericError = new JSONObject(payload.getError());
                            titleView.setText(genericError.getJSONObject("title").getString(locale))
                                    .applyStyle(popup.getHeader().getTitle().getStyle());
                            descriptionView.setDisplayText(genericError.getJSONObject("description").getString(locale))
                                    .applyStyle(popup.getDescription().getStyle());
                            Syrira.getInstance().getImageLoader().display(loyaltyManager.theme.getLoyalty()
                                    .getRedemptionRandomFailure().getUrl(locale), rewardImage);
                        } catch (JSONException e) {
                            titleView.setText(stringResolver.getLocalizedString("general_error_title"))
                                    .applyStyle(popup.getHeader().getTitle().getStyle());
                            descriptionView.setDisplayText(stringResolver.getLocalizedString("general_error_description"))
                                    .applyStyle(popup.getDescription().getStyle());
                        }
                        // Tracked for every unlisted code, whether or not the JSON parsed.
                        loyaltyManager.tracker.trackError("Unknown Error", payload.code, "unknown");
                }
                // Result dialogs pass no detail view, so only the popup background and header
                // image are applied, never the layout-2 glow.
                applyDetailBackground(orientation, null);
                // setButtonLabel makes the OK button visible for every code, including those whose
                // branch did not.
                setButtonLabel("ok");
                break;
            case 2: // fetch the offer's item details
                playSoundOnce("popupOpen");

                // A one-element list holding the offer id from the arguments; the first item of
                // the result supplies the detail view.
                ArrayList<String> items = new ArrayList<>();
                items.add(offerId);

                progressBar.setVisibility(View.VISIBLE);
                requestApi.viewLoyaltyItems(items, "OFFER", "0", "2", new ApiCallback() {
                    @Override
                    public void onError(NetworkResponse error) {
                        Logger2.error("Error");
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onSucceed(@Nullable Object object, NetworkResponse payload) {
                        try {
                            progressBar.setVisibility(View.GONE);
                            // If parsing yields null, an empty list or no detail view, the method
                            // returns with the spinner hidden and no label set.
                            ItemsQueryModel result = JsonMapper.fromJson(ItemsQueryModel.class,
                                    new JSONObject(payload.response));
                            if (result == null) return;
                            if (result.getItems() != null && result.getItems().size() != 0) {
                                DetailView detailView = result.getItems().get(0).getAssets().getDetailView();
                                if (detailView == null) return;
                                // A missing title or description object throws
                                // NullPointerException, which is logged; the background and label
                                // steps after this try still run.
                                try {
                                    titleView.setText(detailView.getTitle().getText().get(loyaltyManager.getLoyaltyLocale()))
                                            .applyStyle(LoyaltyManager.getInstance().theme.getLoyalty().getPopup().getHeader().getTitle().getStyle());
                                    if (detailView.getIcon() != null)
                                        Syrira.getInstance().getImageLoader().display(detailView.getIcon().getUrl(loyaltyManager.getLoyaltyLocale()), rewardImage);
                                    descriptionView.setDisplayText(detailView.getDescription().getText().get(loyaltyManager.getLoyaltyLocale()))
                                            .applyStyle(LoyaltyManager.getInstance().theme.getLoyalty().getPopup().getDescription().getStyle());
                                } catch (NullPointerException e) {
                                    Logger2.warn("General Dialog does not contains Title or Description");
                                }
                                applyDetailBackground(orientation, detailView);
                                setButtonLabel("ok");
                            }
                        } catch (ModelParseException | JSONException e) {
                            e.printStackTrace();
                            progressBar.setVisibility(View.GONE);
                        }
                    }
                });
                break;
            case 3:
                // Content comes from the stored payload's JSON, and the OK label reads "yes";
                // onClick keeps this type open after confirming.
                playSoundOnce("popupOpen");
                try {
                    DialogModel model = JsonMapper.fromJson(DialogModel.class, new JSONObject(this.payload.response));
                    if (model != null) {
                        if (model.getAssets() != null && model.getAssets().getDetailView() != null) {
                            DetailView detailView = model.getAssets().getDetailView();
                            if (detailView == null) return;
                            titleView.setText(detailView.getTitle().getText().get(locale))
                                    .applyStyle(LoyaltyManager.getInstance().theme.getLoyalty().getPopup().getHeader().getTitle().getStyle());
                            if (detailView.getIcon() != null)
                                Syrira.getInstance().getImageLoader().display(detailView.getIcon().getUrl(locale), rewardImage);
                            String description = detailView.getDescription().getText().get(locale);
                            // Substitutes the model's amount for the placeholder, e.g. amount 50
                            // turns "Get $$REWARD_AMOUNT$$ coins" into "Get 50 coins".
                            description = description.replace("$$REWARD_AMOUNT$$", String.valueOf(model.getAmount()));
                            descriptionView.setDisplayText(description)
                                    .applyStyle(LoyaltyManager.getInstance().theme.getLoyalty().getPopup().getDescription().getStyle());
                            applyDetailBackground(orientation, detailView);
                        }
                    }
                    // Runs even when the model or its detail view is missing, so the button is
                    // labeled in either case.
                    setButtonLabel("yes");
                } catch (ModelParseException | JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
        // The side view is only looked up in landscape.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            sideView = view.findViewById(R.id.side_view);
            // A color background styles and rounds the side view directly; an image background is
            // downloaded and applied later through SideViewCallback.
            WPAsset bg = loyaltyManager.theme.getLoyalty().getPopup().getSideView().getBackground();
            if (bg != null) {
                if (bg instanceof WPColor) {
                    sideView.setColorStyle(bg.getStyle().getColor())
                            .setRoundCorners(bg.getStyle().getShape());
                } else if (bg instanceof WPImage) {
                    Syrira.getInstance().getImageLoader().loadAll(((WPImage) bg).getUrl(locale), new SideViewCallback(this));
                }
            }
        }
        // Restores the claiming look after recreation, mirroring setClaimingState.
        if (isClaiming) {
            okButton.setVisibility(View.INVISIBLE);
            loader.start();
            loader.setVisibility(View.VISIBLE);
        }
        // The background view reports the slice position; moveCloseButton uses the translation and
        // ignores the angle.
        backgroundImageView.setThirdSlicePositionListener(this::moveCloseButton);
    }

    /**
     * The confirmed claim runs: the loader takes the OK button's place until the result dialog.
     */
    public void setClaimingState() {
        isClaiming = true;
        okButton.setVisibility(View.INVISIBLE);
        loader.start();
        loader.setVisibility(View.VISIBLE);
    }

    private void setWindowBackground(int navigationColor) {
        // Both the dialog and its window are required here; a missing one throws
        // NullPointerException.
        Objects.requireNonNull(Objects.requireNonNull(getDialog()).getWindow()).setBackgroundDrawable(new ColorDrawable(navigationColor));
    }

    private void playSoundOnce(String soundName) {
        // The flag is set after the first play whatever the sound name, so a later call with
        // "claimError" after "popupOpen" plays nothing.
        if (!playedOpenSound) {
            soundPlayer.playSound(context, soundName);
            playedOpenSound = true;
        }
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            // Restored here, after onViewCreated has already called playSoundOnce. A sound may
            // therefore replay after recreation, because the flag is still false during view
            // setup.
            playedOpenSound = savedInstanceState.getBoolean("playedScreenOpenSound");
        }
    }
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Fails fast when the host does not implement Listener; context and listener are kept only
        // in that case.
        if (context instanceof Listener) {
            this.context = context;
            listener = (Listener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement RedeemDialog.Listener");
        }
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        // Reached when the dialog is cancelled, e.g. by the back button or a touch outside; it
        // reports a close with the type, as the close button does.
        if (listener != null)
            listener.onDialogClosed(dialogType);
    }

    private void setSystemBarsColor(int color) {
        // Clearing translucent status and enabling system bar backgrounds lets the two color calls
        // below take effect.
        Objects.requireNonNull(getDialog().getWindow()).clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getDialog().getWindow().setStatusBarColor(color);
        getDialog().getWindow().setNavigationBarColor(color);
    }

    private void applyDetailBackground(int orientation, DetailView detailView) {
        // The portrait background list is used in both orientations; the header image, when
        // present, is appended to it, so the view gets background first and header second.
        List<String> imagePath = loyaltyManager.theme.getLoyalty().getPopup().getBackgroundPortrait().getUrl(locale);
        if (loyaltyManager.theme.getLoyalty().getPopup().getHeader() != null && loyaltyManager.theme.getLoyalty().getPopup().getHeader().getImage() != null) {
            // Tells the background view whether a header image follows the background in the list.
            backgroundImageView.setHasHeader(true);
            WPImage headerImage = orientation == Configuration.ORIENTATION_LANDSCAPE ? loyaltyManager.theme.getLoyalty().getPopup().getHeader().getImageLandscape() :
                    loyaltyManager.theme.getLoyalty().getPopup().getHeader().getImage();
            // Only the first URL of the header image is used, taken from the landscape variant
            // in landscape.
            imagePath.add(String.valueOf(headerImage.getUrl(locale).get(0)));
        } else {
            backgroundImageView.setHasHeader(false);
        }
        // The glow applies only in layout 2 and only when a detail view is passed, so result
        // dialogs never get it. The detail view's own background wins; the popup background is
        // used only when the detail view has none.
        if (detailView != null && loyaltyManager.theme.getLoyalty().getLayout() == 2) {
            WPAsset gradient;
            if (detailView.getBackground() != null) {
                // The gradient is cast to WPColor, so a gradient of any other asset type throws
                // ClassCastException.
                gradient = (WPColor) detailView.getBackground().getGradient();
                if (gradient != null) {
                    backgroundImageView.setGlowBackground(gradient.getStyle());
                }
            } else {
                WPBackground background = loyaltyManager.theme.getLoyalty().getPopup().getBackground();
                if (background != null) {
                    gradient = (WPColor) background.getGradient();
                    if (gradient != null)
                        backgroundImageView.setGlowBackground(gradient.getStyle());
                }
            }
        }
        // Loads the assembled list in one call.
        Syrira.getInstance().getImageLoader().display(imagePath, backgroundImageView);
    }

    private void moveCloseButton(float translation, float angle) {
        // Layouts 0 and 1 only: the button is raised by a quarter of its height using integer
        // division, e.g. translation 200 and height 48 give 200 - 12 = 188.
        if (loyaltyManager.theme.getLoyalty().getLayout() == 0 || loyaltyManager.theme.getLoyalty().getLayout() == 1) {
            closeButton.setTranslationY(translation - closeButton.getHeight() / 4);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ok_button) {
            // Type 3 reports confirmation and stays open; every other type reports and then
            // dismisses.
            if (dialogType == 3) {
                SoundPlayer.getInstance().playSound(context, "buttonClicked");
                if (listener != null)
                    listener.onDialogConfirmed(dialogType);
            } else {
                SoundPlayer.getInstance().playSound(context, "buttonClicked");
                if (listener != null) {
                    listener.onDialogConfirmed(dialogType);
                }
                dismiss();
            }
        } else if (v.getId() == R.id.close_button) {
            // Unlike the OK path, this one calls listener without a null check.
            SoundPlayer.getInstance().playSound(context, "popupClose");
            listener.onDialogClosed(dialogType);
            dismiss();
        }
    }

    private void loadBackgroundImage(WPImageView view, List<String> urls) {
        // Load failures are ignored, leaving the view without an image.
        Syrira.getInstance().getImageLoader().loadAll(urls, new BitmapDownloader.Callback<Bitmap>() {
            @Override
            public void onError(Loader<Bitmap> loader) {
            }

            @Override
            public void onSuccess(Loader<Bitmap> loader, List<Bitmap> images) {
                view.setBackgroundImage(images);
            }
        });
    }

    private void setButtonLabel(String key) {
        // The key is resolved through stringResolver and styled with the popup's button style, so
        // it needs the loyalty section checked in onViewCreated.
        okButton.setText(stringResolver.getLocalizedString(key))
                .applyStyle(LoyaltyManager.getInstance().theme.getLoyalty().getPopup().getButton().getStyle());
        okButton.setVisibility(View.VISIBLE);
        WPAsset bg = loyaltyManager.theme.getLoyalty().getButtons().getEnabledButton().getBackground();
        // Only an image background is downloaded and applied asynchronously; other asset types
        // leave the button's default background.
        if (bg instanceof WPImage) {
            Syrira.getInstance().getImageLoader().loadAll(((WPImage) bg).getUrl(locale), new BitmapDownloader.Callback<Bitmap>() {
                @Override
                public void onError(Loader<Bitmap> loader) {
                }

                @Override
                public void onSuccess(Loader<Bitmap> loader, List<Bitmap> images) {
                    okButton.setBackgroundImages(images);
                }
            });
        }
    }

    /**
     * Implemented by the host context, as onAttach requires; both callbacks carry the dialog type.
     */
    public interface Listener {
        void onDialogConfirmed(int dialogType);
        void onDialogClosed(int dialogType);
    }
}
