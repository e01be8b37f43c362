package com.syrira.syriraSDK.loyalty.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.syrira.syriraSDK.loyalty.model.base.WPColor;
import com.syrira.syriraSDK.loyalty.model.base.WPImage;
import com.syrira.syriraSDK.loyalty.model.detailviewmodel.DetailView;
import com.syrira.syriraSDK.loyalty.model.iad.IAdChild;
import com.syrira.syriraSDK.loyalty.model.iad.IAdModel;
import com.syrira.syriraSDK.loyalty.model.loyalty.DetailViewQueryModel;
import com.syrira.syriraSDK.loyalty.model.loyalty.ItemsQueryModel;
import com.syrira.syriraSDK.loyalty.model.loyalty.LoyaltyModel;
import com.syrira.syriraSDK.loyalty.model.loyalty.Offer;
import com.syrira.syriraSDK.loyalty.model.loyalty.QuestGroup;
import com.syrira.syriraSDK.loyalty.model.loyalty.Reward;
import com.syrira.syriraSDK.loyalty.model.quest.Group;
import com.syrira.syriraSDK.loyalty.model.quest.Quest;
import com.syrira.syriraSDK.loyalty.model.redeemable.RedeemableModel;
import com.syrira.syriraSDK.loyalty.model.scratch.Scratch;
import com.syrira.syriraSDK.loyalty.model.start.LoyTheme;
import com.syrira.syriraSDK.loyalty.model.start.LoyaltyTheme;
import com.syrira.syriraSDK.loyalty.model.transaction.LoyTransaction;
import com.syrira.syriraSDK.utils.json.JsonMapper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/**
 * The sample server bodies of the backend stand-in (stubs/backend) map onto the models, and the
 * getters the screens read give their values.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerBodiesTest {

    static JSONObject body(String name) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File("stubs/backend", name).toPath()), "UTF-8"));
    }

    static <T> T model(Class<T> type, String name) throws Exception {
        return JsonMapper.fromJson(type, body(name));
    }

    @Test
    public void themeAssetsAreToldApartByType() throws Exception {
        LoyTheme theme = new LoyTheme();
        theme.setThemeObject(body("start.json").getJSONObject("loyalty").getJSONObject("theme"));
        LoyaltyTheme loyalty = theme.getLoyalty();

        assertTrue(loyalty.getCard().getBackgroundP() instanceof WPColor);
        assertEquals("vertical", loyalty.getCard().getBackgroundP().getStyle().getColor().getKind());
        assertEquals(Arrays.toString(new int[]{0xFFFF7043, 0xFFFFB300}),
                Arrays.toString(loyalty.getCard().getBackgroundP().getStyle().getColor().getColorTable()));
        assertTrue(loyalty.getCard().getTotalPoints().getBackground() instanceof WPImage);
        assertEquals("$$TOTAL_POINTS$$ points", loyalty.getCard().getTotalPoints().getTitle().getText().get("en_US"));
        assertEquals(12f, loyalty.getCard().getLatestPoints().getBackground().getStyle().getShape().getCornerRadius(), 0);
        assertEquals(Arrays.asList("images/header.png"), loyalty.getPopup().getHeader().getImage().getUrl("en_US"));
        assertTrue(loyalty.getPopup().getBackground().getGradient() instanceof WPColor);
        assertEquals("#FF7043", loyalty.getTabs().getSelectedTabText().getStyle().getColor().getColors().get(0));
        assertTrue(loyalty.getList().getRow().getDefaultBackgroundColor() instanceof WPColor);
        assertEquals(Color.parseColor("#43A047"), loyalty.getAccumulator().getProgress().getStyle().getColor().getColorTable()[0]);
        assertEquals(10f, loyalty.getFeaturedView().getContainer().getCornerRadius(), 0);
        assertEquals("images/failure.png", loyalty.getRedemptionRandomFailure().getUrl().get("en_US"));
        assertEquals(1, loyalty.getLayout());
    }

    @Test
    public void loyaltyCardGivesSectionsOffersAndBalances() throws Exception {
        LoyaltyModel card = model(LoyaltyModel.class, "loyalty.json");

        assertEquals("HeaderSection", card.getCard().getSections().get(0).getType());
        assertEquals("LATEST_POINTS", card.getCard().getSections().get(0).getComponents().get(1).getName());
        assertNull(card.getCard().getSections().get(0).getComponents().get(1).getData());
        assertEquals(Arrays.asList("scratch1", "ach1", "hh1", "obj1"), card.getCard().getSections().get(1).getComponents().get(0).getData().getIds());
        assertEquals(150, card.getBalances().getPoints().getCurrent());
        assertEquals(1200, card.getBalances().getPoints().getTotal());

        List<Offer> offers = card.getTactics();
        assertEquals("SCRATCH", offers.get(0).getType());
        assertEquals("Scratch now", offers.get(0).getAssets().getFeaturedView().getTitle().getText().get("en_US"));
        assertTrue(offers.get(0).getAssets().getFeaturedView().getBackground() instanceof WPImage);
        Offer achievement = offers.get(1);
        assertEquals("inactive", achievement.getStatus());
        assertEquals(1767225600000L, achievement.getTimeLeft());
        assertEquals("Soon", achievement.getAssets().getInfoView().getInfoBox().getTitle().getText().get("en_US"));
        assertEquals("group1", achievement.getRewardGroups().get(0).getId());
        assertEquals(2, achievement.getRewardGroups().get(0).getNotifications());

        Offer quest = offers.get(2);
        assertEquals("GROUPS", quest.getViewType());
        assertEquals("NO_BACKFILL", quest.getStrategy());
        QuestGroup group = quest.getGroups().get(quest.getCurrentGroup());
        assertEquals("active", group.getStatus());
        assertEquals("Win 3 games", group.getSteps().get(group.getCurrentStep()).getAssets().getInfoView().getTitle().getText().get("en_US"));
    }

    @Test
    public void queryAnswersGiveRewardsDetailViewsAndQuestGroups() throws Exception {
        List<Reward> rewards = model(ItemsQueryModel.class, "items.json").getItems().get(0).getRewards();
        assertEquals("r1", rewards.get(0).getId());
        assertEquals(50, rewards.get(0).getPrice().getPoints());
        assertEquals(3, rewards.get(0).getAccumulators().get(0).getTotal());
        assertEquals("claimed", rewards.get(1).getStatus());
        assertEquals(500, rewards.get(1).getAmount());
        assertEquals("Get $$REWARD_AMOUNT$$ coins", rewards.get(1).getAssets().getInfoView().getDescription().getText().get("en_US"));

        com.syrira.syriraSDK.loyalty.model.loyalty.DetailView detail =
                model(DetailViewQueryModel.class, "detail_view.json").getAssets().getDetailView();
        assertEquals("Spend your points", detail.getTitle().getText().get("en_US"));
        assertEquals(Arrays.asList("images/shop.png"), detail.getIcon().getUrl("en_US"));
        assertTrue(detail.getBackground().getGradient() instanceof WPColor);

        Quest quest = model(Quest.class, "quest.json");
        Group group = quest.getCurrentQuestGroup().get(0);
        assertEquals(250, group.getReward().getAmount());
        assertEquals("active", group.getSteps().get(1).getStatus());
        assertEquals("2 steps", group.getAssets().getDetailView().getSubTitle().getText().get("en_US"));
        assertTrue(quest.getAssets().getDetailView().getBackground().getGradient() instanceof WPColor);
    }

    @Test
    public void scratchAnswersGiveTheGridAndTheScreen() throws Exception {
        Scratch scratch = model(Scratch.class, "scratch.json");
        assertEquals("win", scratch.getStatus());
        assertEquals("sr1", scratch.getReward().getRewardId());
        assertEquals(3, scratch.getGridIcons().size());
        assertEquals(3, scratch.getGridIcons().get(0).getCount());
        assertTrue(scratch.getGridIcons().get(0).getWin());
        assertEquals("images/bell.png", scratch.getGridIcons().get(1).getUrl());

        DetailView view = JsonMapper.fromJson(DetailView.class,
                body("scratch_detail_view.json").getJSONObject("assets").getJSONObject("detailView"));
        assertEquals("#FF9E9E9E", view.getScratcher().getOverlay().getStyle().getColor().getColors().get(0));
        assertTrue(view.getScratcher().getBackground() instanceof WPImage);
        assertTrue(view.getLoseIcon() instanceof WPImage);
        assertEquals("You won!", view.getWinText().getText().get("en_US"));
        assertEquals("Pick a card", view.getCardSelection().getDescription().getText().get("en_US"));
    }

    @Test
    public void redemptionStartGivesTheTransactionItsAmount() throws Exception {
        LoyTransaction transaction = new LoyTransaction().setType("LOY_REWARD")
                .setRedeem(model(RedeemableModel.class, "redemption_start.json"));

        // 2 rewards of 100 coins each
        assertEquals(200, transaction.getAmount());
        assertEquals("coins_100", transaction.getRedeem().getReward().getRedeemable().getSku());
        assertEquals("pending", transaction.getRedeem().getRedemption().getStatus());
        assertEquals("red2", transaction.getRedeem().getRedemption().getId());
    }

    @Test
    public void adGivesItsChildren() throws Exception {
        IAdModel ad = model(IAdModel.class, "ad.json");
        assertEquals("ad1", ad.getPayload().getId());
        assertEquals(Arrays.asList("images/ad_bg.png"), ((WPImage) ad.getPayload().getContent().getAssets().getBackground()).getUrl("en-US"));
        List<IAdChild> children = ad.getPayload().getContent().getChildren();
        assertEquals("IMAGE", children.get(0).getType());
        assertEquals("mainImg", children.get(0).getTag());
        assertEquals("closeBtn", children.get(1).getTag());
        assertEquals("store", children.get(2).getAction());
        assertTrue(children.get(2).getAssets().getBackground() instanceof WPColor);
        assertTrue(children.get(1).getAssets().getBackground() instanceof WPImage);
    }
}
