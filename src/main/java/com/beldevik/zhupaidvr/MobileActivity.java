/*
 * Lists recorded videos, protected videos and photos from three folders under Const.download_path.
 * Files are grouped by the day taken from each file name, and the user can select, share, delete
 * or open them. Loading fills the shared groups table and then turns it into mListViewData, which
 * the adapter shows. The video tab reads the record folder and then the protect folder into the
 * same groups before any rows are built. Item taps arrive as broadcasts that toggle selection or
 * open a player or photo viewer, while deleting walks the selected cells one at a time and then
 * reloads the current tab.
 */
package com.beldevik.zhupaidvr;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.player.PlayerActivity;
import com.component.gridviewlist.ListViewAdapterMobile;
import com.component.gridviewlist.ListViewData;
import com.dash.Const;
import com.beldevik.Public.CycleProgress;
import com.beldevik.Public.Public;
import com.ui.PhotoShowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.text.Collator;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class MobileActivity extends Activity {
    public ImageButton btn_back;
    public TextView lbl_title;

    public Button btn_tab_movie, btn_tab_photo;
    public ImageView img_tab_bar;
    /**
     * Set to 0 while record files load, 1 once protect files are added, and 2 on the picture tab.
     * The video tab therefore ends in 1 after load_video. The value picks folders, thumbnail
     * paths, lock flags and the delete messages.
     */
    public int mode;

    public LinearLayout layout_control_bar;
    public Button btn_share, btn_delete;

    /**
     * total is the number of selected cells counted when share or delete starts. index counts how
     * many of those delete_with_index has already passed to delete_file.
     */
    public int total, index;
    public CycleProgress progress;
    /**
     * One entry per day group, in display order. Each entry holds parallel arrays of names, lock
     * flags and selection flags, which the selection, share and delete code read by group and cell
     * position.
     */
    List<ListViewData> mListViewData = new ArrayList<ListViewData>();
    ListViewAdapterMobile listViewAdapter;
    private String rootPath = "";
    private ListView listView;
    private PowerManager.WakeLock mWakeLock;


    /**
     * A lock is created and acquired only when this field holds none, so repeated onStart calls do
     * not stack acquisitions.
     */
    private void acquireWakeLock() {
        if (mWakeLock == null) {
            PowerManager mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            mWakeLock = mPowerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, getClass().getCanonicalName());
            mWakeLock.acquire();
        }
    }

    private void releaseWakeLock() {
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
            // Cleared so that the next onStart builds a fresh lock instead of failing the null
            // check.
            mWakeLock = null;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        acquireWakeLock();
    }

    @Override
    protected void onStop() {
        super.onStop();
        releaseWakeLock();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // One call removes all three filter registrations made in onCreate, since they share one
        // receiver object.
        unregisterReceiver(receiver);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mobile);
        Public.initState(MobileActivity.this);
        btn_back = (ImageButton) this.findViewById(R.id.btn_back);
        btn_back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MobileActivity.this.finish();
            }
        });

        lbl_title = (TextView) findViewById(R.id.lbl_title);
        lbl_title.setText(getString(R.string.mobile));

        mode = 0;//默认为0：表示视频，2：表示图片
        btn_tab_movie = (Button) findViewById(R.id.btn_tab_movie);
        btn_tab_photo = (Button) findViewById(R.id.btn_tab_photo);
        img_tab_bar = (ImageView) findViewById(R.id.img_tab_bar);
        btn_tab_movie.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Mode 1 also counts as the video tab, because load_video finishes by calling
                // load_protect, which leaves mode at 1.
                if (mode == 0 ||
                        mode == 1) {
                    return;
                }
                img_tab_bar.setVisibility(View.INVISIBLE);
                img_tab_bar.setVisibility(View.GONE);
                // Slides the bar from one bar width to the right back to its origin over 500 ms.
                // The list reloads only in onAnimationEnd, so the content changes after the slide
                // finishes.
                TranslateAnimation animation = new TranslateAnimation(img_tab_bar.getWidth(), 0, 0, 0);
                animation.setDuration(500);
                animation.setFillAfter(true);
                img_tab_bar.setAnimation(animation);
                animation.startNow();
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation arg0) {
                    }
                    @Override
                    public void onAnimationRepeat(Animation arg0) {
                    }
                    @Override
                    public void onAnimationEnd(Animation arg0) {
                        load_video();
                    }
                });
            }
        });
        btn_tab_photo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mode == 2) {
                    return;
                }
                img_tab_bar.setVisibility(View.INVISIBLE);
                img_tab_bar.setVisibility(View.GONE);
                // Mirror of the movie tab: the bar slides from its origin to one width to the
                // right, and load_picture runs when the animation ends.
                TranslateAnimation animation = new TranslateAnimation(0, img_tab_bar.getWidth(), 0, 0);
                animation.setDuration(500);
                animation.setFillAfter(true);
                img_tab_bar.setAnimation(animation);
                animation.startNow();
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation arg0) {
                    }
                    @Override
                    public void onAnimationRepeat(Animation arg0) {
                    }
                    @Override
                    public void onAnimationEnd(Animation arg0) {
                        load_picture();
                    }
                });
            }
        });

        listView = (ListView) findViewById(R.id.list_files);
        listViewAdapter = new ListViewAdapterMobile(MobileActivity.this, mListViewData);
        listView.setAdapter(listViewAdapter);
        // Must come after setAdapter, because load_video notifies listViewAdapter while filling
        // the list.
        load_video();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                                // Row clicks are only logged here; opening a file is
                                                // handled by the BROADCAST_CLICK branch of receiver.
                                                Log.e("", "listView.setOnItemClickListener----" + position);
                                            }
                                        }
        );

        layout_control_bar = (LinearLayout) findViewById(R.id.layout_control);
        btn_share = (Button) findViewById(R.id.btn_share);
        btn_delete = (Button) findViewById(R.id.btn_delete);
        btn_share.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Sharing accepts exactly one selected file. Zero or more than one shows a dialog
                // and stops before share_with_index.
                total = get_select_count();
                if (total <= 0) {
                    Public.show_dialog(getString(R.string.warning_title), getString(R.string.please_select_file_first),
                            getString(R.string.ok), MobileActivity.this);
                    return;
                }
                if (total > 1) {
                    Public.show_dialog(getString(R.string.warning_title), getString(R.string.you_can_only_share_one_file_at_a_time),
                            getString(R.string.ok), MobileActivity.this);
                    return;
                }
                share_with_index();
            }
        });
        btn_delete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                total = get_select_count();
                if (total <= 0) {
                    Public.ShowAlert(getString(R.string.warning_title), getString(R.string.please_select_file_first),
                            MobileActivity.this);
                } else {
                    // delete_with_index returns at once when progress is null, so the popup must
                    // exist before index is reset and the first delete starts.
                    progress = new CycleProgress(MobileActivity.this);
                    progress.showAtLocation((View) MobileActivity.this.findViewById(R.id.btn_delete),
                            Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                    progress.set_progress_value_visible(false);
                    if (mode == 2) {
                        progress.set_msg_1(getString(R.string.photo_deleting));
                    } else {
                        progress.set_msg_1(getString(R.string.movie_deleting));
                    }
                    progress.set_msg_2(getString(R.string.please_waiting));
                    index = 0;
                    delete_with_index();
                }
            }
        });

        // The same receiver gets all three actions and tells them apart by intent.getAction().
        registerReceiver(receiver, new IntentFilter("BROADCAST_GROUP"));
        registerReceiver(receiver, new IntentFilter("BROADCAST_CHECK"));
        registerReceiver(receiver, new IntentFilter("BROADCAST_CLICK"));
    }

    public void load_video() {
        // Clears the rows and groups, then reads record files with mode 0, which only fills
        // groups. load_protect then adds the protect files with mode 1 and builds rows for both
        // folders.
        mode = 0;
        mListViewData.clear();
        groups.clear();
        listViewAdapter.notifyDataSetChanged();
        rootPath = Const.download_path + "/record";
        getFileDirectory(rootPath);
        load_protect();
    }

    /**
     * Does not clear groups, so it relies on the record pass in load_video having run just before.
     * Its entries carry lock flag 1.
     */
    public void load_protect() {
        mode = 1;
        rootPath = Const.download_path + "/protect";
        getFileDirectory(rootPath);
    }

    /**
     * Clears and rebuilds in a single pass, since mode 2 builds rows right after reading the
     * picture folder.
     */
    public void load_picture() {
        mode = 2;
        mListViewData.clear();
        groups.clear();
        listViewAdapter.notifyDataSetChanged();
        rootPath = Const.download_path + "/picture";
        getFileDirectory(rootPath);
    }

    /**
     * Counts selected cells across every group; for example, two groups with 3 and 1 selected
     * cells give 4.
     */
    public int get_select_count() {
        int count = 0;
        for (int i = 0; i < mListViewData.size(); i++) {
            ListViewData d = mListViewData.get(i);
            int dc = d.getGridViewCount();
            for (int a=0;a<dc;a++) {
                if (d.getGridSelect(a)) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Maps each selected cell back to a file: pictures come from picture, locked videos from
     * protect and the rest from record. It is only reached with exactly one selection, so the list
     * holds one Uri. The last argument tells Public.shareMultipleFile whether it is a photo.
     */
    public void share_with_index() {
        ArrayList<Uri> uriList = new ArrayList<Uri>();
        for (int c = 0; c < mListViewData.size(); c++) {
            ListViewData d = mListViewData.get(c);
            int data_count = d.getGridViewCount();
            for (int i = 0; i < data_count; i++) {
                if (d.getGridSelect(i)) {
                    String filename = d.getGridViewName(i);
                    String path = Const.download_path + File.separator;
                    if (mode == 2) {
                        //照片
                        path = path + "picture" + File.separator;
                    } else {
                        //视频
                        if (d.getGridLock(i)) {
                            path = path + "protect" + File.separator;
                        } else {
                            path = path + "record" + File.separator;
                        }
                    }
                    uriList.add(Uri.fromFile(new File(path + filename)));
                }
            }
        }
        Public.shareMultipleFile(this, uriList, mode==2);
    }

    /**
     * Deletes one selected file per call. It counts selected cells in list order and acts on the
     * first one whose running count exceeds index. With total 3, index goes 0, 1, 2 and the first,
     * second and third selected cells are deleted in turn. This works because rows are not
     * reloaded until the end, so selection and order stay fixed. delete_file calls back here, so
     * the calls nest once per file.
     */
    public void delete_with_index() {
        int count = 0;
        if (progress == null || total == 0) {
            return;
        }
        // When index reaches total, every file has been passed on. The popup shows the completed
        // text, with an index-of-total line only for more than one file, then total is reset and
        // the current tab reloads.
        if (index >= (total)) {
            if (mode == 2) {
                progress.set_msg_1(getString(R.string.photo_delete));
            } else {
                progress.set_msg_1(getString(R.string.movie_delete));
            }
            progress.set_msg_2(getString(R.string.completed));
            if (total > 1) {
                progress.set_msg_3(String.format(getString(R.string.file_percent_), index, total));
            } else {
                progress.set_msg_3(getString(R.string.empty));
            }
            progress.set_completed();
            // With total at 0, any later call returns at the top check until a new delete starts.
            total = 0;
            if (mode == 2) {
                load_picture();
            } else {
                load_video();
            }
            return;
        }
        for (int c = 0; c < mListViewData.size(); c++) {
            ListViewData d = mListViewData.get(c);
            int data_count = d.getGridViewCount();
            for (int i = 0; i < data_count; i++) {
                if (d.getGridSelect(i)) {
                    count++;
                    // count > index picks the (index+1)-th selected cell. index is bumped first so
                    // the progress text shows the 1-based number of the file being removed.
                    if (count > index) {
                        index++;
                        String filename = d.getGridViewName(i);
                        String path = Const.download_path + File.separator;
                        if (mode == 2) {
                            //照片
                            path = path + "picture" + File.separator;
                        } else {
                            //视频
                            if (d.getGridLock(i)) {
                                path = path + "protect" + File.separator;
                            } else {
                                path = path + "record" + File.separator;
                            }
                        }
                        if (total > 1) {
                            progress.set_msg_3(String.format(getString(R.string.file_percent_), index, total));
                        }
                        // Returns right after, because delete_file re-enters delete_with_index for
                        // the next file.
                        delete_file(path + filename);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Removes the file, then continues the delete loop; the loop moves on whether or not the file
     * was actually removed.
     */
    public void delete_file(String filename) {
        deleteRecordFile(filename, 0);
        delete_with_index();
    }

    /**
     * Handles the three actions registered in onCreate. Every branch reads a group extra,
     * defaulting to 0, and range-checks it against mListViewData before use.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("BROADCAST_GROUP")) {
                int group = intent.getIntExtra("group", 0);
                // Out-of-range groups are ignored, so a broadcast that refers to rows from before
                // a reload cannot index past the list.
                if (group < 0 || group >= mListViewData.size()) {
                    return;
                }
                ListViewData d = mListViewData.get(group);
                int count = d.getGridViewCount();
                int sel_count = 0;
                for (int i=0;i<count;i++) {
                    if (d.getGridSelect(i)) {
                        sel_count++;
                    }
                }
                // Toggles the whole group: if every cell is selected, all are cleared, otherwise
                // all are selected. For example, a group of 3 with 2 selected becomes fully
                // selected.
                if (count == sel_count) {
                    for (int i=0;i<count;i++) {
                        d.set_grid_select(i, false);
                    }
                } else {
                    for (int i=0;i<count;i++) {
                        d.set_grid_select(i, true);
                    }
                }
                // After any change, the control bar is shown when at least one cell in any group
                // is selected and hidden otherwise.
                listViewAdapter.notifyDataSetChanged();
                if (get_select_count() > 0) {
                    show_control_bar();
                } else {
                    hide_control_bar();
                }
            } else if (action.equals("BROADCAST_CHECK")) {
                int group = intent.getIntExtra("group", 0);
                // This local index shadows the activity's delete counter field, which this branch
                // leaves untouched.
                int index = intent.getIntExtra("index", 0);
                Log.e("", "check=" + group + ", " + index);
                if (!isValidItem(group, index)) {
                    return;
                }
                ListViewData d = mListViewData.get(group);
                if (d.getGridSelect(index)) {
                    d.set_grid_select(index, false);
                } else {
                    d.set_grid_select(index, true);
                }
                listViewAdapter.notifyDataSetChanged();
                if (get_select_count() > 0) {
                    show_control_bar();
                } else {
                    hide_control_bar();
                }
            } else if (action.equals("BROADCAST_CLICK")) {
                String filename = intent.getStringExtra("filename");
                int group = intent.getIntExtra("group", 0);
                int index = intent.getIntExtra("index", 0);
                Log.e("", "CLICK=" + group + ", " + index);
                // filename must be a bare file name. Empty, "..", or anything whose File.getName
                // differs from it, such as a name with a path separator, is rejected, so the built
                // path stays inside the chosen folder.
                if (!isValidItem(group, index) || filename == null
                        || filename.length() == 0
                        || !new File(filename).getName().equals(filename)
                        || filename.equals("..")) {
                    return;
                }
                ListViewData d = mListViewData.get(group);
                // contains is used, so ".avi" may appear anywhere in the name. The cell's lock
                // flag chooses the protect or record folder for the player.
                if (filename.contains(".avi")) {
                    Intent _intent = new Intent(MobileActivity.this, PlayerActivity.class);
                    if (d.getGridLock(index)) {
                        _intent.putExtra("playFile", Const.download_path + "/protect/" + filename);
                    } else {
                        _intent.putExtra("playFile", Const.download_path + "/record/" + filename);
                    }
                    MobileActivity.this.startActivity(_intent);
                    // Passing 0 and 0 turns off the activity transition animation.
                    MobileActivity.this.overridePendingTransition(0,0);
                }
                else if (filename.contains(".jpg")) {
                    Intent i = new Intent(MobileActivity.this, PhotoShowActivity.class);
                    i.putExtra("filename", Const.download_path + "/picture/" + filename);
                    MobileActivity.this.startActivity(i);
                    MobileActivity.this.overridePendingTransition(0,0);
                }
            }
        }
    };

    /**
     * True only when group indexes mListViewData and index lies within that group's cell count.
     */
    private boolean isValidItem(int group, int index) {
        if (group < 0 || group >= mListViewData.size()) {
            return false;
        }
        return index >= 0 && index < mListViewData.get(group).getGridViewCount();
    }

    /**
     * Uses the bar's current measured size, so it depends on the bar having been laid out. A
     * bottom margin of 0 puts the bar back in its slot.
     */
    public void show_control_bar() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                layout_control_bar.getWidth(), layout_control_bar.getHeight());
        params.bottomMargin = 0;
        layout_control_bar.setLayoutParams(params);
    }

    public void hide_control_bar() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                layout_control_bar.getWidth(), layout_control_bar.getHeight());
        // A negative margin equal to the bar's height moves it fully below its slot; for example,
        // a 120-pixel bar gets -120.
        params.bottomMargin = -layout_control_bar.getHeight();
        layout_control_bar.setLayoutParams(params);
    }

    /**
     * Sums file lengths recursively: a plain file returns its own length, and a directory returns
     * the total of its children at any depth.
     */
    public static long getFolderSize(File f) {
        long size = 0;
        if (f.isDirectory()) {
            for (File file : f.listFiles()) {
                size += getFolderSize(file);
            }
        } else {
            size = f.length();
        }
        return size;
    }

    /**
     * Rounds the ratio to a whole percent, for example 1 of 3 gives "33" and then 33. A whole of 0
     * gives a float infinity or NaN before formatting.
     */
    private int percent(int part, int whole) {
        NumberFormat numberFormat = NumberFormat.getInstance();
        numberFormat.setMaximumFractionDigits(0);
        String tmpResult = numberFormat.format((float) part / whole * 100);
        return Integer.valueOf(tmpResult).intValue();
    }

    /**
     * The file is removed only if it exists; a missing path does nothing.
     */
    private void deleteRecordFile(String filePath, int position) {
        File file = new File(filePath);
        if (file.exists()) {
            file.delete();
        }
    }

    FileOutputStream output = null;

    /**
     * Reads one folder into groups and, except in mode 0, turns all of groups into rows. Only .avi
     * and .jpg files that pass the name checks are kept. Each entry is the file name plus a
     * one-character lock flag: "1" in mode 1 and "0" otherwise.
     */
    private void getFileDirectory(String filePath) {
        if (filePath == null) {
            return;
        }
        File file = new File(filePath);
        // In mode 1, a missing protect folder does not stop the method, because the rows for the
        // record files read in mode 0 still need building. listFiles then returns null and the
        // loop is skipped.
        if (!file.exists()&&mode!=1) {
            return;
        }
        File[] files = file.listFiles();
        listViewAdapter.notifyDataSetChanged();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                String name = files[i].getName();
                if (!name.endsWith(".avi")&&!name.endsWith(".jpg")) {
                    continue;
                }
                // Names must have at least three parts split by "_". The first three become the
                // year, month and day of the group title. A name with fewer, or too short for the
                // time a cell shows (YYYY_MM_DD_hh_mm_ss), is skipped.
                String[] split = name.split("_");
                if (split.length < 3 || name.length() < 19) {
                    continue;
                }
                // A name starting "YYYY_MM_DD_" gives YYYY + year_ + MM + month_ + DD + day_, so
                // all files from one day share a key.
                String key = split[0]+getString(R.string.year_)+split[1]+getString(R.string.month_)+split[2]+getString(R.string.day_);
                String value = name;
                if (mode == 1) {
                    value = value + "1";//表示上锁文件
                } else {
                    value = value + "0";
                }
                // The stored list is changed in place, so the put on an existing key stores the
                // same list again.
                if (groups.containsKey(key)) {
                    List<String> old_value = groups.get(key);
                    old_value.add(value);
                    groups.put(key, old_value);
                } else {
                    List<String> new_value = new ArrayList<String>();
                    new_value.add(value);
                    groups.put(key, new_value);
                }
            }
        }
        // Record files are grouped together with protect files, so the list is built only after both are loaded
        if (mode == 0) {
            return;
        }

        Set<String> all_keys = groups.keySet();
        List<String> keys = new ArrayList<String>();
        for (String k : all_keys) {
            keys.add(k);
        }
        // Day keys are sorted with the Chinese-locale collator and then reversed. With zero-padded
        // numeric parts, the latest day comes first.
        Collections.sort(keys, Collator.getInstance(Locale.CHINA));
        Collections.reverse(keys);
        for (int i=0;i<keys.size();i++) {
            ListViewData listViewData = new ListViewData();
            listViewData.setTitle(keys.get(i));
            if (mode == 2) {
                listViewData.set_movie_mode(false);
            } else {
                listViewData.set_movie_mode(true);
            }
            List<String> values = groups.get(keys.get(i));
            int gridViewCount = values.size();
            listViewData.setGridViewCount(gridViewCount);
            String[] gridViewImage = new String[gridViewCount];
            String[] gridViewTime = new String[gridViewCount];
            String[] gridViewName = new String[gridViewCount];
            boolean[] gridLock = new boolean[gridViewCount];
            boolean[] gridSelect = new boolean[gridViewCount];
            // The same descending order inside a group puts later times first. The trailing flag
            // only decides order between equal names.
            Collections.sort(values, Collator.getInstance(Locale.CHINA));
            Collections.reverse(values);
            for (int j=0; j<gridViewCount; j++) {
                String value = values.get(j);
                // Drops the trailing lock flag, so "name.avi1" becomes "name.avi"; the time and
                // name arrays end up holding the same string.
                gridViewTime[j] = value.substring(0, value.length() - 1);
                if (mode == 2) {
                    //照片
                    gridViewImage[j] = Const.download_path + File.separator + "picture" + File.separator + gridViewTime[j];
                } else {
                    //视频
                    if (value.substring(value.length() - 1).compareTo("1") == 0) {
                        //锁定文件
                        String strName = gridViewTime[j].replace(".avi", ".jpg");
                        // A video's thumbnail is the .jpg of the same name in that folder's
                        // thumbnail subfolder. When no thumbnail exists, the image entry stays
                        // null.
                        File f = new File(Const.download_path + "/protect/thumbnail/" + strName);
                        if(f.exists()){
                            gridViewImage[j] = Const.download_path + "/protect/thumbnail/" + strName;
                        }
                    } else {
                        //普通录像
                        String strName = gridViewTime[j].replace(".avi", ".jpg");
                        File f = new File(Const.download_path + "/record/thumbnail/" + strName);
                        if(f.exists()){
                            gridViewImage[j] = Const.download_path + "/record/thumbnail/" + strName;
                        }
                    }
                }
                gridViewName[j] = value.substring(0, value.length() - 1);
                // The last character decides the lock flag, which share, delete and click later
                // use to choose protect over record.
                if (value.substring(value.length() - 1).compareTo("1") == 0) {
                    gridLock[j] = true;
                } else {
                    gridLock[j] = false;
                }
                // Every rebuilt row starts with no cell selected, so the reload after a delete
                // clears the selection.
                gridSelect[j] = false;
            }
            listViewData.setGridViewName(gridViewName);
            listViewData.setGridViewTime(gridViewTime);
            listViewData.setGridViewImage(gridViewImage);
            listViewData.setGridLock(gridLock);
            listViewData.setGridSelect(gridSelect);
            mListViewData.add(listViewData);
        }
        listViewAdapter.notifyDataSetChanged();
    }

    /**
     * Returns name unchanged if nothing exists there. Otherwise it inserts " (i)" before type with
     * the smallest free i; for example, with "a.jpg" and "a (1).jpg" present it returns "a
     * (2).jpg". replace changes every occurrence of type in the path.
     */
    private String getFileSaveName(String name,String type) {
        String strFileName = name;
        File file = new File(name);
        int i = 1;
        if(file.exists()) {
            while(true){
                strFileName = name.replace(type," ("+i+")"+type);
                File tmpFile = new File(strFileName);
                if(tmpFile.exists()){
                    i++;
                }else{
                    break;
                }
            }
        }
        return strFileName;
    }

    /**
     * Maps each day key to its list of name-plus-lock-flag entries. load_video and load_picture
     * clear it but load_protect does not, which is how record and protect files land in the same
     * day groups.
     */
    Hashtable<String, List<String>> groups = new Hashtable<String, List<String>>();
}
