/*
 * RecyclerView adapter that lists IconCreationTask entries as rows showing an app name and an icon
 * decoded from the task's icon file. Each holder keeps the task it is bound to, and a click on the
 * icon creates an app shortcut from that task's icon and name. setData replaces the adapter's own
 * copy of the list but does not notify the adapter itself.
 */
package com.pelvera.android.framework.adapters;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvera.android.framework.AppLauncherAndShortcuts;
import com.pelvera.android.framework.R;
import com.pelvera.android.utils.IconCreationTask;
import com.pelvera.android.utils.Utils;

import java.util.ArrayList;

public class ShortcutsAppListAdapter extends RecyclerView.Adapter<ShortcutsAppListAdapter.ViewHolder> {

    private final AppLauncherAndShortcuts activity;
    private final ArrayList<IconCreationTask> lstTasks;

    public ShortcutsAppListAdapter(AppLauncherAndShortcuts activity) {

        this.activity = activity;
        this.lstTasks = new ArrayList<>();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // viewType is used as an index into the task list; the title, icon and task set here are
        // replaced in onBindViewHolder with the task at the bound position.
        final IconCreationTask task = lstTasks.get(viewType);

        // Inflated with a null parent, so the root's layout params from the XML are not applied.
        LinearLayout view = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.shortcuts_item_layout, null);

        ViewHolder holder =  new ViewHolder(view);
        holder.setTask(task);
        holder.vTitle.setText(task.getAppName());
        // Drawable.createFromPath returns null for a file it cannot decode, which leaves the
        // button with no image.
        holder.vIcon.setImageDrawable(Drawable.createFromPath(task.getIcon().getAbsolutePath()));
        holder.vIcon.setScaleType(ImageView.ScaleType.FIT_XY);
        // The listener is attached once per holder; because binding only swaps the task, a click
        // always uses the task last bound to this holder.
        holder.vIcon.setOnClickListener(holder);

        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position ) {

        final IconCreationTask task = lstTasks.get(position);

        holder.setTask(task);
        holder.vTitle.setText(task.getAppName());
        holder.vIcon.setImageDrawable(Drawable.createFromPath(task.getIcon().getAbsolutePath()));

    }

    @Override
    public int getItemCount() {
        return lstTasks.size();
    }

    /**
     * The tasks are copied into the adapter's own list, so later changes to the caller's list do
     * not affect the rows.
     */
    public void setData(ArrayList<IconCreationTask> lstTasks) {

        this.lstTasks.clear();
        this.lstTasks.addAll(lstTasks);

    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView vTitle;
        private final ImageButton vIcon;
        /**
         * Replaced on every bind and read when the icon is clicked.
         */
        private IconCreationTask task;

        public ViewHolder(View v) {
            super(v);

            vTitle = (TextView) v.findViewById(R.id.shortcuts_activity_item_title);
            vIcon = (ImageButton) v.findViewById(R.id.shortcuts_activity_item_icon);

        }

        public void setTask(IconCreationTask task) {
            this.task = task;
        }


        @Override
        public void onClick(View v) {

            try
            {
               // Uses the application context and this app's package name; any failure is logged
               // and reported to the user.
               Utils.createAppShortcut(v.getContext().getApplicationContext(),task.getIcon(),v.getContext().getPackageName(),task.getAppName());
            }
            catch (Exception ex) {

                ex.printStackTrace();
                // The error message is built from the same task's app name that was used for the
                // shortcut attempt.
                Toast.makeText(v.getContext(), v.getContext().getString(R.string.errorcreatingshortcutforapplication, task.getAppName()), Toast.LENGTH_LONG).show();

            }
        }
    }
}
