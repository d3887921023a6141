/*
 * RecyclerView adapter over an ArrayList: subclasses create RVHolder instances, and
 * onBindViewHolder hands each holder its item as info before calling bind.
 */
package com.dalbevik.libs.base;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.ArrayList;

public abstract class RVAdapter<T> extends RecyclerView.Adapter<RVHolder<T>> {

    protected Context context;
    protected LayoutInflater inflater;
    protected ArrayList<T> data = new ArrayList<>();

    public RVAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    public void setData(ArrayList<T> data) {
        // The same instance is only re-notified; any other list is copied into the current one, so
        // a null argument throws in addAll.
        if (this.data != data) {
            this.data.clear();
            this.data.addAll(data);
        }
        super.notifyDataSetChanged();
    }

    public void setItems(ArrayList<T> items) {
        setData(items);
    }

    public RVAdapter(Context context, ArrayList<T> data) {
        this.context = context;
        // Keeps the caller's list itself rather than a copy, so its later changes appear after a
        // notify.
        this.data = data;
        inflater = LayoutInflater.from(context);
    }

    @Override
    @NonNull
    public abstract RVHolder<T> onCreateViewHolder(@NonNull ViewGroup parent, int viewType);

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RVHolder<T> holder, int position) {
        holder.info = data.get(position);
        holder.bind();
    }
}
