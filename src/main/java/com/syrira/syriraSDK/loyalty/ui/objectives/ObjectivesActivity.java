/*
 * Shows an objectives screen for one offer inside the loyalty popup. createIntent puts the offer
 * id in a nested bundle, and onCreate reads it back before the base setup runs. onCreate then
 * builds the view model through the shared factory, attaches a list adapter when the theme has a
 * loyalty section, and asks the repository for the offer's items using the view model's callback.
 * No presenter is supplied, so the base class gets null from getPresenter.
 */
package com.syrira.syriraSDK.loyalty.ui.objectives;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syrira.syriraSDK.R;
import com.syrira.syriraSDK.Syrira;
import com.syrira.syriraSDK.loyalty.base.LoyaltyPopupActivity;
import com.syrira.syriraSDK.loyalty.base.presenter.Presenter;
import com.syrira.syriraSDK.loyalty.viewmodel.LoyaltyViewModelFactory;

import java.util.ArrayList;

public class ObjectivesActivity extends LoyaltyPopupActivity {

    /**
     * createIntent and onCreate must use the same key inside the nested "bundle" extra, or offerId
     * stays null.
     */
    private static String OFFER_ID_KEY = "offer_id";

    private String offerId;

    private ObjectivesViewModel viewModel;

    @Override
    public final Presenter getPresenter() {
        return null;
    }

    @Override
    public final String getScreenName() {
        return "Objectives";
    }

    public static Intent createIntent(Context context, String offerId) {

        Bundle bundle = new Bundle();
        bundle.putString(OFFER_ID_KEY, offerId);

        Intent intent = new Intent(context, ObjectivesActivity.class);
        // With CLEAR_TOP and SINGLE_TOP an instance already on top is reused through onNewIntent,
        // and offerId is read only in onCreate.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("bundle", bundle);
        return intent;
    }

    @Override
    public final int getLayoutId() {
        // A missing theme or loyalty section falls back to activity_base; a layout value of 2
        // picks activity_base2, and any other value, such as 1, picks activity_base.
        return (loyaltyManager.theme == null || loyaltyManager.theme.getLoyalty() == null) ? R.layout.activity_base :
                (loyaltyManager.theme.getLoyalty().getLayout() == 2) ? R.layout.activity_base2 : R.layout.activity_base;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        // The extras are read before super.onCreate so that offerId is set before the base class
        // sets up; with no "bundle" extra it stays null.
        Intent intent = getIntent();
        Bundle extras = intent.getBundleExtra("bundle");
        if (extras != null) {
            offerId = extras.getString(OFFER_ID_KEY);
        }

        super.onCreate(savedInstanceState);

        // The last argument is null here, where the quest screen passes the SDK session handler.
        LoyaltyViewModelFactory factory = new LoyaltyViewModelFactory(this, savedInstanceState,
                Syrira.getInstance().networkManager,
                null);

        viewModel = new ViewModelProvider(this, factory).get(ObjectivesViewModel.class);

        // Without a loyalty section no layout manager or adapter is attached to the list.
        if (theme.getLoyalty() != null) {
            RecyclerView recyclerView = findViewById(R.id.recycler_view);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            final ObjectivesAdapter adapter = new ObjectivesAdapter(locale);
            recyclerView.setAdapter(adapter);
        }

        // Query the items of the offer; the result is only logged
        ArrayList<String> offerIds = new ArrayList<>();
        // If the intent carried no offer id, the list holds one null entry.
        offerIds.add(offerId);
        // The callback only parses and logs the response, and errors are ignored, so nothing on
        // screen changes after this request.
        viewModel.repository.viewLoyaltyItems(offerIds, "OFFER", "2", "1", new ObjectivesViewModel.ItemsQueryCallback(viewModel));
    }
}
