/*
 * Turns a list of Permission models into RecyclerView pages, each holding a message and a
 * thumbnail. The thumbnail comes from the first source that is set: a drawable resource id, then a
 * local file path, then a remote URL fetched on a background thread. When none is set, the image
 * view is hidden. Holders are recycled, so the image view's tag records the remote URL of the
 * permission it shows now, and a download that finishes late is applied only if the tag still
 * matches.
 */
package com.calteto.gramit.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.calteto.gramit.R;
import com.calteto.gramit.models.Permission;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

/**
 * One page per permission: its popup message and its thumbnail.
 */
public class PermissionMessageAdapter extends RecyclerView.Adapter<PermissionMessageAdapter.PageHolder> {

    private static final String TAG = PermissionMessageAdapter.class.getSimpleName();
    private final Context context;
    private final List<Permission> permissions;

    public PermissionMessageAdapter(Context context, List<Permission> permissions) {
        this.context = context;
        this.permissions = permissions;
    }

    @NonNull
    @Override
    public PageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the item view itself.
        return new PageHolder(LayoutInflater.from(context).inflate(R.layout.permission_message_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull PageHolder holder, int position) {
        Permission permission = permissions.get(position);
        holder.message.setText(permission.getPopupMessage());
        ImageView thumbnail = holder.thumbnail;
        // The tag tells a late remote image whether this view still shows its permission.
        thumbnail.setTag(permission.getThumbnailRemoteUrl());
        // Clearing the image and restoring visibility undoes what an earlier bind of this recycled
        // view left behind, whether a drawable or GONE.
        thumbnail.setImageDrawable(null);
        thumbnail.setVisibility(View.VISIBLE);
        // A resource id of 0 means no resource was given.
        if (0 != permission.getThumbnailResourceId()) {
            thumbnail.setImageResource(permission.getThumbnailResourceId());
        } else if (!TextUtils.isEmpty(permission.getThumbnailLocalUrl())) {
            // The file is decoded on the UI thread, and a file that cannot be decoded gives a null
            // bitmap, which leaves the view empty.
            thumbnail.setImageBitmap(BitmapFactory.decodeFile(permission.getThumbnailLocalUrl()));
        } else if (!TextUtils.isEmpty(permission.getThumbnailRemoteUrl())) {
            fetchThumbnail(thumbnail, permission.getThumbnailRemoteUrl());
        } else {
            thumbnail.setVisibility(View.GONE);
        }
    }

    /**
     * Each call starts its own thread with no cancellation, and stale results are dropped by the
     * tag check instead.
     */
    private void fetchThumbnail(ImageView thumbnail, String url) {
        new Thread(() -> {
            try (InputStream in = new URL(url).openStream()) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                // The bitmap is handed back to the view's thread because views may only be changed
                // there.
                thumbnail.post(() -> {
                    // If the view was rebound to permission B, its tag is B's URL, or null when B
                    // has no URL, so A's bitmap is dropped.
                    if (url.equals(thumbnail.getTag())) {
                        thumbnail.setImageBitmap(bitmap);
                    }
                });
            } catch (Exception e) {
                // A failed download is only logged, and the view stays empty.
                Log.e(TAG, "Cannot load thumbnail " + url, e);
            }
        }).start();
    }

    @Override
    public int getItemCount() {
        return permissions.size();
    }

    /**
     * Looks the two views up once per inflated item so binds reuse them.
     */
    static class PageHolder extends RecyclerView.ViewHolder {
        final TextView message;
        final ImageView thumbnail;

        PageHolder(View itemView) {
            super(itemView);
            message = itemView.findViewById(R.id.permission_message);
            thumbnail = itemView.findViewById(R.id.permission_thumbnail);
        }
    }
}
