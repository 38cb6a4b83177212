/*
 * Builds on the base onCreate, which has already set the base_dashboard layout through
 * setContentLayout, so the recycler can be found right after super.onCreate. The adapter indexes
 * one array of class names by row position: binding turns a name into its title through
 * getScreenTitle, and a tap hands the same name to openScreen.
 */
package com.mivorio.dev661033.app997082;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A screen that lists the app's screens ({@link #getActivityClasses()}) in a grid, each by its
 * title; a tap opens the screen.
 */
public abstract class MivorioRecyclerActivity extends MivorioActivity {
    protected RecyclerView recyclerView;

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.base_dashboard);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Works only because super.onCreate has already run setContentLayout; called earlier, the
        // view would not exist yet.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The column count is read from an integer resource, so it can differ by device
        // configuration.
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, getResources().getInteger(R.integer.base_grid_columns)));
        recyclerView.setAdapter(new ScreenAdapter(getActivityClasses()));
    }

    /** The title of a screen: its {@code <Class>_activity_title} string, or the class name without one. */
    protected String getScreenTitle(String className) {
        // getIdentifier returns 0 when no such string exists; for example "Foo" without a
        // Foo_activity_title string shows as "Foo".
        int titleRes = getResources().getIdentifier(className + "_activity_title", "string", getPackageName());
        return titleRes != 0 ? getString(titleRes) : className;
    }

    /** Opens the screen of a class name relative to the package. */
    protected void openScreen(String className) {
        // The name is joined to the package name, so entries must be relative; a name with no
        // declared activity makes startActivity throw.
        startActivity(new Intent().setClassName(this, getPackageName() + "." + className));
    }

    final class ScreenAdapter extends RecyclerView.Adapter<ScreenAdapter.Holder> {
        /**
         * Row positions index this array directly, so its order is the grid's order.
         */
        private final String[] classNames;

        ScreenAdapter(String[] classNames) {
            this.classNames = classNames;
        }

        final class Holder extends RecyclerView.ViewHolder implements View.OnClickListener {
            final TextView title;

            Holder(View row) {
                super(row);
                title = (TextView) row.findViewById(R.id.base_row_title);
                row.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                // While a row is being laid out or removed, the position is NO_POSITION; the tap
                // is then ignored instead of indexing the array with -1.
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    openScreen(classNames[position]);
                }
            }
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.base_dashboard_row, parent, false));
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            holder.title.setText(getScreenTitle(classNames[position]));
        }

        @Override
        public int getItemCount() {
            return classNames.length;
        }
    }
}
