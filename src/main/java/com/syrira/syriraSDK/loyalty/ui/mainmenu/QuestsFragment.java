/*
 * Draws quest offers into a single QuestView. The fragment reads language and rtl from the
 * arguments built by newInstance, gets FeaturedViewModel from its activity, and redraws each time
 * featuredOffers emits. For each offer, showOffers builds matching lists of icon URLs, labels and
 * tri-state step flags, taken either from the offer's groups or from the steps of its current
 * group. It then loads the images asynchronously and configures the view inside the icon callback.
 * Tapping a step opens QuestDetailsActivity through startActivitySafely.
 */
package com.syrira.syriraSDK.loyalty.ui.mainmenu;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.safedk.android.utils.Logger;
import com.syrira.syriraSDK.R;
import com.syrira.syriraSDK.Syrira;
import com.syrira.syriraSDK.image.loader.BitmapDownloader;
import com.syrira.syriraSDK.image.loader.Loader;
import com.syrira.syriraSDK.loyalty.LoyaltyManager;
import com.syrira.syriraSDK.loyalty.base.wrappers.QuestStepListener;
import com.syrira.syriraSDK.loyalty.base.wrappers.QuestView;
import com.syrira.syriraSDK.loyalty.model.loyalty.Offer;
import com.syrira.syriraSDK.loyalty.model.loyalty.QuestGroup;
import com.syrira.syriraSDK.loyalty.model.loyalty.Step;
import com.syrira.syriraSDK.loyalty.model.start.LoyTheme;
import com.syrira.syriraSDK.loyalty.ui.quest.QuestDetailsActivity;
import com.syrira.syriraSDK.utils.SoundPlayer;

import java.util.ArrayList;
import java.util.List;

final public class QuestsFragment extends Fragment implements QuestStepListener {

    QuestView questView;
    private FeaturedViewModel viewModel;
    String language;
    private boolean rtl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without a language entry this falls back to an empty string, and rtl defaults to
            // false. Without any arguments, language stays null.
            language = getArguments().getString("language", "");
            rtl = getArguments().getBoolean("rtl");
        }

        // Scoped to the activity, so the same instance is returned to anything else that asks for
        // it from that activity, and it outlives recreation of this fragment.
        viewModel = new ViewModelProvider(requireActivity()).get(FeaturedViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_quest, container, false);
    }
    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        questView = view.findViewById(R.id.space_new);
        // Tied to the view lifecycle, so emissions stop being delivered once the fragment's view
        // is destroyed.
        viewModel.featuredOffers.observe(getViewLifecycleOwner(), offers -> showOffers(offers));
    }

    /**
     * Values travel in the arguments Bundle so that onCreate can read them again when the fragment
     * is recreated.
     */
    public static QuestsFragment newInstance(final String language, final boolean rtl){
        QuestsFragment fragment = new QuestsFragment();
        Bundle b = new Bundle();
        b.putString("language", language);
        b.putBoolean("rtl", rtl);
        fragment.setArguments(b);
        return fragment;
    }
    @Override
    public void onStepClicked(int status, String id, int step, String questType) {
        SoundPlayer.getInstance().playSound(requireActivity(), "buttonClicked");
        Intent intent;
        // For GROUPS quests the status value goes to createIntent; for other quest types the step
        // index goes instead.
        if (questType.equals("GROUPS")){
            intent = QuestDetailsActivity.createIntent(requireActivity(), id, status);
        } else {
            intent = QuestDetailsActivity.createIntent(requireActivity(), id, step);
        }
        startActivitySafely(this, intent);
    }

    private void showOffers(final List<Offer> offers) {
        // Every offer rewrites the same questView, so the offer whose icon load finishes last
        // decides what is drawn. A null entry hides the view, but a later offer in the list can
        // show it again.
        for (Offer offer : offers) {
            if (offer == null) {
                questView.setVisibility(View.INVISIBLE);
                continue;
            }
            List<Step> steps;
            QuestGroup group;

            LoyTheme theme = LoyaltyManager.getInstance().theme;
            // Nothing can be styled without a loyalty theme, so the offer is skipped and the view
            // keeps its previous state.
            if (theme == null || theme.getLoyalty() == null) continue;
            int progress;
            List<String> iconUrls = new ArrayList<>();
            List<Boolean> stepStates = new ArrayList<>();
            List<String> labels = new ArrayList<>();

            final int stepCount;
            // Type, direction and callback are set before any loading starts, so step taps come
            // back to onStepClicked.
            questView.questType = offer.getViewType();
            questView.rightToLeft = rtl;
            questView.setQuestCallback(this);

            List<QuestGroup> groups = offer.getGroups();
            // In GROUPS mode each group is one step, and progress is the index of the current
            // group.
            if (offer.getViewType().equals("GROUPS")) {
                stepCount = groups.size();
                questView.stepCount = stepCount;
                progress = offer.getCurrentGroup();
                for (int q = 0; q < stepCount; q++) {
                    // Takes the first icon URL and the title text for the language.
                    iconUrls.add(groups.get(q).getAssets().getInfoView().getIcon().getUrl(language).get(0));
                    labels.add(groups.get(q).getAssets().getInfoView().getTitle().getText().get(language));
                    String status = groups.get(q).getStatus();
                    int notific = groups.get(q).getNotifications();
                    // Group flags are tri-state. Locked gives null. Completed or claimed gives
                    // true with no notifications and false with some. Current gives false with
                    // notifications and null without. Any other status stays null. For example, a
                    // claimed group with 2 notifications gives false.
                    Boolean stepStatus = null;
                    if (status.equals("locked") ) {
                        stepStatus = null;
                    } else if (status.equals("completed") || status.equals("claimed")){
                        if (notific == 0){
                            stepStatus = true;
                        } else if (notific > 0){
                            stepStatus = false;
                        }
                    } else if (status.equals("current")){
                        if (notific > 0){
                            stepStatus = false;
                        }
                        if (notific == 0){
                            stepStatus = null;
                        }
                    }
                    stepStates.add(stepStatus);
                }
            } else {
                // In other modes the steps of the current group are drawn, so currentGroup must be
                // a valid index into groups or get throws. Progress is that group's current step.
                group = groups.get(offer.getCurrentGroup());
                if (group == null) continue;
                steps = group.getSteps();
                stepCount = steps.size();
                questView.stepCount = stepCount;
                progress = group.getCurrentStep();
                for (int q = 0; q < stepCount; q++) {
                    iconUrls.add(steps.get(q).getAssets().getInfoView().getIcon().getUrl(language).get(0));
                    labels.add(steps.get(q).getAssets().getInfoView().getTitle().getText().get(language));
                    String status = steps.get(q).getStatus();
                    Boolean stepStatus = null;
                    // Completed and claimed map to true and unlocked to false. Current, locked and
                    // any unknown status map to null.
                    switch (status) {
                        case "completed":
                            stepStatus = true;
                            break;
                        case "claimed":
                            stepStatus = true;
                            break;
                        case "current":
                            stepStatus = null;
                            break;
                        case "unlocked":
                            stepStatus = false;
                            break;
                        case "locked":
                            stepStatus = null;
                            break;
                        default:
                            break;
                    }
                    stepStates.add(stepStatus);
                }
            }


            String url;
            // The offer's detail icon becomes the centre image. Only the first bitmap is used, and
            // an error leaves the previous image in place.
            url = offer.getAssets().getDetailView().getIcon().getUrl(language).get(0);
            Syrira.getInstance().getImageLoader().load(url, new BitmapDownloader.Callback<Bitmap>() {
                @Override
                public void onSuccess(Loader<Bitmap> loader, List<Bitmap> images) {
                    questView.setQuestCenterImage(images.get(0));
                }

                @Override
                public void onError(Loader<Bitmap> loader) {
                }
            });


            // Pending and completed icons come from the theme's icon set when it exists; otherwise
            // the view keeps the icons it already had.
            if (theme.getLoyalty().getIcons() != null) {
                url = theme.getLoyalty().getIcons().getNotificationIcon().getUrl(language).get(0);
                Syrira.getInstance().getImageLoader().load(url, new BitmapDownloader.Callback<Bitmap>() {
                    @Override
                    public void onSuccess(Loader<Bitmap> loader, List<Bitmap> images) {
                        questView.pendingIcon = images.get(0);
                    }

                    @Override
                    public void onError(Loader<Bitmap> loader) {
                    }
                });

                String url2 = theme.getLoyalty().getIcons().getClaimedIcon().getUrl(language).get(0);
                Syrira.getInstance().getImageLoader().load(url2, new BitmapDownloader.Callback<Bitmap>() {
                    @Override
                    public void onSuccess(Loader<Bitmap> loader, List<Bitmap> images) {
                        questView.completedIcon = images.get(0);
                    }

                    @Override
                    public void onError(Loader<Bitmap> loader) {
                    }
                });
            }

            int finalProgress = progress;

            // The view is configured and shown only after the step icons load. On error nothing
            // changes, so the view keeps its previous state. images is stored next to labels and
            // stepStates, which were built in the same loop order.
            Syrira.getInstance().getImageLoader().loadAll(iconUrls, new BitmapDownloader.Callback<Bitmap>() {
                @Override
                public void onSuccess(Loader<Bitmap> loader, List<Bitmap> images) {
                    QuestView view = questView;
                    view.questId = offer.getId();
                    view.stepStates = stepStates;
                    view.progress = finalProgress;
                    view.strokeWidth = 4;
                    view.stepIcons = images;
                    view.backfillMode = offer.getStrategy();
                    view.labels = labels;
                    view.label = theme.getLoyalty().getQuest().getDescription().getText().get(language);
                    // Colours, stroke width, padding and flags are fixed values here rather than
                    // theme values, and they are applied again on every successful load.
                    view.fillColor = Color.parseColor("#0d204f");
                    view.lineWidth = 0;
                    view.showBackground = false;
                    view.padding = -1;
                    view.labelPaint.setColor(Color.WHITE);
                    view.gradientColors = new int[]{Color.parseColor("#14DFB8"), Color.parseColor("#994C40DD")};
                    int dashedLineColor = Color.parseColor("#8398FF");
                    view.dashedPaint.setColor(dashedLineColor);
                    view.clickEnabled = false;
                    questView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onError(Loader<Bitmap> loader) {
                }
            });
        }

    }

    public static void startActivitySafely(Fragment fragment, Intent intent) {
        // Writes a fixed trace line to the log before the launch.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivity(Landroid/content/Intent;)V");
        // A null intent is dropped instead of reaching startActivity.
        if (intent == null) {
            return;
        }
        fragment.startActivity(intent);
    }
}
