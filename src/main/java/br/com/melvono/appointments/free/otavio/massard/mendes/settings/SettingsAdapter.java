/*
 * Supplies the fixed settings list, checking each position against integer resources to decide
 * whether it is a section header or a setting row. getView inflates or recycles the layout for
 * that type, keeps its views in a holder stored as the view's tag, and fills them from AppSettings
 * and string resources. isEnabled decides which rows accept clicks; the cloud storage row depends
 * on whether the app can run a backup. SettingsFragment uses the same position resources to decide
 * what a click does, so both classes must agree on them.
 */
package br.com.melvono.appointments.free.otavio.massard.mendes.settings;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.melvono.appointments.free.otavio.massard.mendes.R;
import br.com.melvono.appointments.free.otavio.massard.mendes.util.APPointmentsApp;

public class SettingsAdapter extends BaseAdapter {
    /**
     * Total number of rows, headers and settings together. Each position resource must fall
     * between 0 and this count minus one, or its row never appears.
     */
    private final int itemCount = 17;

    /**
     * Used on every bind to read the position integers and string resources.
     */
    private Resources resources;
    private LayoutInflater inflater;

    /**
     * Both typefaces are loaded once from assets in the constructor. The section face styles
     * header titles, and the setting face styles both text lines of a setting row.
     */
    private Typeface sectionTypeface;
    private Typeface settingTypeface;

    public SettingsAdapter(Context context) {
        AssetManager manager = context.getAssets();
        this.resources = context.getResources();
        this.inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );

        this.sectionTypeface = Typeface.createFromAsset(manager, "ClearfaceGothicLTStd-Light.otf");
        this.settingTypeface = Typeface.createFromAsset(manager, "verdana.ttf");
    }

    @Override
    public int getCount() {
        return this.itemCount;
    }

    @Override
    public Object getItem(int index) {
        // No item objects back the rows; SettingsFragment works from the position alone.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is a header and type 1 is a setting row. Because getViewTypeCount returns 2,
        // ListView only hands back a recycled view of the same type, so the tag casts in getView
        // match the layout.
        return isSectionPosition(position) ? 0 : 1;
    }

    @Override
    public View getView(	int position,
                         View itemView,
                         ViewGroup parent )	{
        // A recycled itemView is reused as it is. Only a null one is inflated and given a new
        // holder in its tag, so findViewById runs once per created view.
        if (isSectionPosition(position))
        {
            SectionHolder holder;

            if (itemView == null) {
                itemView = this.inflater.inflate(R.layout.section, null, false);
                holder = this.createSectionHolder(itemView);
                itemView.setTag(holder);

            } else
                holder = (SectionHolder) itemView.getTag();

            this.bindSectionTitle(holder.title, position);

        } else {
            SettingHolder holder;

            if (itemView == null) {
                itemView = this.inflater.inflate(R.layout.setting, null, false);
                holder = this.createSettingHolder(itemView);
                itemView.setTag(holder);

            } else
                holder = (SettingHolder) itemView.getTag();

            // Divider visibility is set again on every bind, because a recycled view may come from
            // a row that sat just below a header.
            this.updateDividerVisibility(holder.divider, position);
            this.bindSetting(holder, position);
        }

        return(itemView);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public boolean isEnabled(int position) {
        // Headers stay false, so they ignore clicks. The cloud storage row is enabled only when
        // runBackup returns true, and otherwise a message is shown. Every other setting row is
        // enabled.
        boolean result = false;

        if (!this.isSectionPosition(position))
            if (position == resources.getInteger(R.integer.setting_use_cloud_storage))
            {
                result = APPointmentsApp.getInstance().runBackup();

                if (!result)
                    APPointmentsApp.getInstance().showMessage(R.string.settings_adapter_use_cloud_disabled);

            } else
                result = true;

        return result;
    }

    private SectionHolder createSectionHolder(View view) {
        SectionHolder holder =new SectionHolder(this);
        holder.title =(TextView) view.findViewById(R.section.text);
        return holder;
    }

    // The divider is hidden on the first row right below a section header
    private void updateDividerVisibility(View divider, int position)   {
        if (isSectionPosition(position -1))
            divider.setVisibility(View.GONE);
        else
            divider.setVisibility(View.VISIBLE);
    }

    private void bindSectionTitle(TextView title, int position) {
        // Any header position that is neither the confirmation nor the backup header gets the
        // general title.
        int stringId = R.string.section_general;

        if (position == this.resources.getInteger(R.integer.setting_section_confirmation))
            stringId = R.string.section_confirmation;
        else if (position == this.resources.getInteger(R.integer.setting_section_backup))
            stringId = R.string.section_backup;

        title.setText(stringId);
        title.setTypeface(sectionTypeface);
    }

    private void bindSetting(SettingHolder holder, int position) {
        // Each setting position gets a title, a description from AppSettings or a string resource,
        // and two visibilities. The more image is VISIBLE on the rows that open a choice dialog in
        // SettingsFragment (send, receive, show, synchronize, reminder, cloud storage). It is
        // INVISIBLE on the rest, which keeps its space. Only the restore row shows the last
        // divider. These fourteen branches and the three header positions add up to the count of
        // 17.
        AppSettings settings = AppSettings.getInstance();

        if (position == this.resources.getInteger(R.integer.setting_send))
            this.bindSettingRow(holder, R.string.send_title, settings.getSendOptionDescription(), View.VISIBLE, View.GONE);
        else if (position == this.resources.getInteger(R.integer.setting_receive))
            this.bindSettingRow(holder, R.string.receive_title, settings.getReceiveOptionDescription(), View.VISIBLE, View.GONE);
        else if (position == this.resources.getInteger(R.integer.setting_number_of_days))
            this.bindSettingRow(holder, R.string.number_of_days_title, settings.getNumberOfDaysDescription(), View.INVISIBLE, View.GONE);
        else if (position == this.resources.getInteger(R.integer.setting_wait_between_tries))
            this.bindSettingRow(holder, R.string.wait_between_tries_title, settings.getWaitBetweenTriesDescription(), View.INVISIBLE, View.GONE);
        else if (position == this.resources.getInteger(R.integer.setting_auto_remove))
            this.bindSettingRow(holder, R.string.auto_remove_title, settings.getAutoRemoveDescription(), View.INVISIBLE, View.GONE);
        else if (position == this.resources.getInteger(R.integer.setting_show))
            this.bindSettingRow(holder, R.string.show_title, settings.getShowOption(), View.VISIBLE, View.GONE);
        else if (position == this.resources.getInteger(R.integer.setting_synchronize))
            this.bindSettingRow(holder, R.string.synchronize_title, settings.getSynchronizeDescription(), View.VISIBLE, View.GONE);
        else if (position == this.resources.getInteger(R.integer.setting_reminder))
            this.bindSettingRow(holder, R.string.reminder_title, settings.getReminderDescription(), View.VISIBLE, View.GONE);
        else if (position == this.resources.getInteger(R.integer.setting_standard_message))
            this.bindSettingRow(holder, R.string.standard_message_title, settings.getLocalizedStandardMessage(), View.INVISIBLE, View.GONE);
        else if (position == this.resources.getInteger(R.integer.setting_confirmation_response))
            this.bindSettingRow(holder, R.string.confirmation_response_title, settings.getConfirmationResponse(), View.INVISIBLE, View.GONE);
        else if (position == this.resources.getInteger(R.integer.setting_cancellation_response))
            this.bindSettingRow(holder, R.string.cancellation_response_title, settings.getCancellationResponse(), View.INVISIBLE, View.GONE);
        else if (position == this.resources.getInteger(R.integer.setting_use_cloud_storage))
            this.bindSettingRow(holder, R.string.use_cloud_title, settings.getCloudStorageDescription(), View.VISIBLE, View.GONE);
        else if (position == this.resources.getInteger(R.integer.setting_backup))
            this.bindSettingRow(holder, R.string.backup_title, this.resources.getString(R.string.backup_description), View.INVISIBLE, View.GONE);
        else if (position == this.resources.getInteger(R.integer.setting_restore))
            this.bindSettingRow(holder, R.string.restore_title, this.resources.getString(R.string.restore_description), View.INVISIBLE, View.VISIBLE);
    }

    /**
     * All four views are set on every call, so a recycled row carries none of their old state into
     * its new position.
     */
    private void bindSettingRow(SettingHolder holder, int titleStringId, String description, int moreImageVisibility, int lastDividerVisibility) {
        TextView title = holder.title;
        title.setText(titleStringId);
        title.setTypeface(settingTypeface);

        TextView descriptionView = holder.description;
        descriptionView.setText(description);
        descriptionView.setTypeface(settingTypeface);

        ImageView moreImage = holder.moreImage;
        moreImage.setVisibility(moreImageVisibility);

        View lastDivider =  holder.lastDivider;
        lastDivider.setVisibility(lastDividerVisibility);
    }

    /**
     * Reads the three header positions from resources on every call. getView, getItemViewType,
     * isEnabled and the divider check all depend on it, so a row is a header exactly where these
     * resources say.
     */
    private boolean isSectionPosition(int position){
        return  position == resources.getInteger(R.integer.setting_section_general) ||
                position == resources.getInteger(R.integer.setting_section_confirmation) ||
                position == resources.getInteger(R.integer.setting_section_backup);
    }

    /**
     * Each view is looked up once here. The ids must exist in the setting layout, because the
     * binding code calls methods on these fields without null checks.
     */
    private SettingHolder createSettingHolder(View view) {
        SettingHolder holder = new SettingHolder(this);
        holder.divider = view.findViewById(R.setting.divider);
        holder.title = (TextView) view.findViewById(R.setting.title);
        holder.description = (TextView) view.findViewById(R.setting.description);
        holder.moreImage = (ImageView) view.findViewById(R.setting.moreImage);
        holder.lastDivider = view.findViewById(R.setting.lastDivider);

        return holder;
    }
}
