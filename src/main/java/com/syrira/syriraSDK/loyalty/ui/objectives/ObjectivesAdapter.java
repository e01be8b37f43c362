/*
 * Adapter for the objectives list that keeps the locale it was built with and reports zero items,
 * so the list it is attached to shows no rows.
 */
package com.syrira.syriraSDK.loyalty.ui.objectives;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public final class ObjectivesAdapter extends RecyclerView.Adapter {

    private final String locale;

    public ObjectivesAdapter(String locale) {
        this.locale = locale;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

    }

    @Override
    public int getItemCount() {
        return 0;
    }
}
