/*
 * Shows a fixed two-row list of version information: the app's version name in row 0 and the
 * firmware version in row 1. The firmware version comes from the "fw_version" intent extra. The
 * inner adapter rebuilds both rows from the activity's fields each time the list asks for a view.
 */
package com.beldevik.zhupaidvr;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.beldevik.Public.Public;

public class SettingsVersionActivity extends Activity {
    public ImageButton btn_back;

    public TextView lbl_title;
    public ListView list_settings;
    public SettingListAdapter adapter;
    public String fw_version;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_version);

        Public.initState(this);

        btn_back = (ImageButton) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                finish();
            }
        });

        lbl_title = (TextView) findViewById(R.id.lbl_title);
        lbl_title.setText(getString(R.string.version_info));

        list_settings = (ListView) findViewById(R.id.list_settings);
        adapter = new SettingListAdapter();
        list_settings.setAdapter(adapter);

        try {
            // With no extras, getExtras() returns null and the call throws; the catch leaves
            // fw_version as null.
            fw_version = this.getIntent().getExtras().getString("fw_version", "");
        } catch (Exception e) {

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Asks the list to rebuild its rows so they show the current app version and fw_version.
        adapter.notifyDataSetChanged();
    }

    public class SettingListAdapter extends BaseAdapter {
        private LayoutInflater mInflater = LayoutInflater.from(SettingsVersionActivity.this);

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Row views are recycled: a new one is inflated and its widgets are looked up only
            // when convertView is null; otherwise the holder saved in the tag is reused.
            ItemHolder holder = null;
            if (convertView == null) {
                holder = new ItemHolder();

                convertView = mInflater.inflate(R.layout.list_item_settings_version, null);
                holder.name = (TextView) convertView.findViewById(R.id.lbl_name);
                holder.info = (TextView) convertView.findViewById(R.id.lbl_info);
                holder.button = (Button) convertView.findViewById(R.id.btn_switch);
                holder.img_arrow = (ImageView) convertView.findViewById(R.id.img_arrow);
                holder.layout_content = (LinearLayout) convertView.findViewById(R.id.layout_content);

            } else {
                holder = (ItemHolder) convertView.getTag();
            }

            // The row layout's content area, switch and arrow are hidden for both rows, so each
            // row shows only a name and a value.
            holder.layout_content.setVisibility(View.GONE);
            holder.button.setVisibility(View.GONE);
            holder.img_arrow.setVisibility(View.GONE);

            if (position == 0) {
                holder.name.setText(getString(R.string.app_version));
                holder.info.setText(Public.getAppVersionName(SettingsVersionActivity.this));

            } else if (position == 1) {
                holder.name.setText(getString(R.string.fw_version));
                holder.info.setText(fw_version);
            }

            // Stores the holder so the next recycle of this view skips the findViewById lookups.
            convertView.setTag(holder);

            return convertView;
        }

        @Override
        public int getCount() {
            // Matches the two position cases in getView; a larger count would give rows whose text
            // is left over from a recycled view.
            return 2;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        /**
         * Caches the row's widgets so they are looked up only once per inflated view.
         */
        public final class ItemHolder {
            public TextView name = null;
            public TextView info = null;
            public Button button = null;
            public ImageView img_arrow = null;
            public LinearLayout layout_content = null;
        }
    }
}
