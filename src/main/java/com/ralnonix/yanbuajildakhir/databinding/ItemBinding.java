/*
 * Gives typed access to the three views of the item layout, each looked up once when the binding
 * is made.
 */
package com.ralnonix.yanbuajildakhir.databinding;

import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnonix.yanbuajildakhir.R;

/**
 * Binding for layout item, written in the form the data-binding compiler generates, since that
 * compiler does not run in this build.
 */
public class ItemBinding extends ViewDataBinding {
    @NonNull
    public final ImageView image;
    @NonNull
    public final ConstraintLayout rootLayout;
    @NonNull
    public final TextView title;

    public ItemBinding(@NonNull View root) {
        super(root);
        // findViewById returns null when an id is absent from the inflated layout, so these
        // NonNull fields hold only if the layout has all three ids.
        this.image = (ImageView) root.findViewById(R.id.image);
        this.rootLayout = (ConstraintLayout) root.findViewById(R.id.root_layout);
        this.title = (TextView) root.findViewById(R.id.title);
    }

    @NonNull
    public static ItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // Inflates the item layout with the given parent and attach flag, then looks up its views
        // through bind.
        return bind(inflater.inflate(R.layout.item, root, attachToRoot));
    }

    @NonNull
    public static ItemBinding bind(@NonNull View view) {
        return new ItemBinding(view);
    }
}
