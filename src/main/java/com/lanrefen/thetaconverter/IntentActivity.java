/*
 * Takes one or more images shared to the app, converts each with a single shared ThetaTool after
 * letting the user adjust its orientation, and saves the result as a JPEG under the external
 * Pictures folder. The path runs from onCreate through the storage permission check to
 * continueProcess, then to an optional mode menu, then doInitPreviewLeveling, a load task,
 * ConvertThumbTask and a full conversion, which hands off to nextProcess. nextProcess either
 * finishes or loops back for the next image. The shared state is the shrinking m_uris list,
 * mThetaTool and the TaskQueue singleton; each conversion fills that queue and then polls it until
 * its completed count reaches the number of parts.
 */
package com.lanrefen.thetaconverter;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrefen.tools.CommonTool;
import com.lanrefen.tools.TaskQueue;
import com.lanrefen.tools.ThetaConvTask;
import com.lanrefen.tools.ThetaTool;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class IntentActivity extends AppCompatActivity {
    /**
     * Images still to process, with index 0 as the current one; nextProcess removes the head after
     * each full conversion. Its size is compared with getTotalImageNum() to tell whether the
     * current image is the first of the batch and to number it in the progress text.
     */
    private ArrayList<Uri> m_uris;
    /**
     * Only set for a single-image ACTION_SEND; in both cases m_uris is what the later steps read.
     */
    private Uri m_uri;

    /**
     * Handles to the latest task of each kind, kept so onDestroy can cancel whichever of them are
     * still running.
     */
    private ConvertThumbTask cttsk;
    private ConvertFullTask ctsk;
    private ConvertFullOrthogonalTask dtsk;
    private LoadImageTask ltsk;
    private LoadImageOrthogonalTask lotsk;
    private LoadImageRemovalTask lrtsk;

    private Button btn_auto;
    private RadioButton radio_e;
    private RadioButton radio_b;
    private RadioButton radio_a;
    private RadioButton radio_od;
    private RadioButton radio_oc;
    private RadioButton radio_or;
    private ProgressBar pbar;
    private ProgressBar pbar_c;
    private TextView ptxt;

    private Context mcontext;
    /**
     * One instance serves every task in turn: a load task fills it, setUserMatrix changes it,
     * conversion parts read it and saveImage writes its output, and it is closed after a full
     * conversion or before a reload.
     */
    private ThetaTool mThetaTool = new ThetaTool();

    private ImageButton btn_setting;
    private AppSettings appSettings;
    /**
     * Read once, when the activity is constructed; it only decides whether the JPEG quality seek
     * bar in the settings dialog can be moved.
     */
    private Boolean PARAM_IS_PRO = AppSettings.isPro; //Proフラグ


    /**
     * Passed to saveConvertedImage for every saved file; the settings seek bar keeps it within
     * 50..100 and saveParam stores it under "jpg_q".
     */
    private int jpg_q;//jpegのクオリティ;

    // runtime permissionをチェック、プロセス継続
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.mcontext = this;
        // appSettings has to exist before loadParam, which writes the advanced-mode flag into it;
        // that flag is read in continueProcess.
        appSettings = new AppSettings();

        loadParam();

        // No layout is set here; showAdvancedMenu or doInitPreviewLeveling sets one, but only once
        // write permission is confirmed, either at once or from onRequestPermissionsResult.
        checkPermissionStorage();
    }

    // パーミッション有りの場合の処理
    private void continueProcess(){
        // Runs only after write permission is granted; it fills m_uris and picks a default mode,
        // MODE_AUTO for several images and MODE_BASIC for one, which the mode menu may replace.
        final Intent intnt = getIntent();
        final String intntAction = intnt.getAction();
        final Bundle intntExtras = intnt.getExtras();

        // Checks whether it contains multiple image or single image.
        if(Intent.ACTION_SEND_MULTIPLE.equals(intntAction)) {
            m_uris = intnt.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            appSettings.setMode(AppSettings.MODE_AUTO);
        }
        if(Intent.ACTION_SEND.equals(intntAction)) {
            m_uri = intntExtras.getParcelable(Intent.EXTRA_STREAM);
            m_uris = new ArrayList<Uri>();
            m_uris.add(m_uri);
            appSettings.setMode(AppSettings.MODE_BASIC);
        }

        // Fixed for the whole batch, while m_uris shrinks; the difference between the two gives
        // the current image's position, as in nextProcess and the progress text.
        appSettings.setTotalImageNum(m_uris.size());

        // 次のプロセスに移る
        if(appSettings.getIsAdvancedMode())
            showAdvancedMenu(); //モード選択メニューを表示
        else
            doInitPreviewLeveling(m_uris);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cancel(true) interrupts the worker's sleep. A conversion's polling loop then sees
        // isCancelled(), cancels the queued work and returns without saving, and no cancelled
        // task goes on to its next step.
        if(cttsk != null){
            cttsk.cancel(true);
        }
        if(ctsk != null){
            ctsk.cancel(true);
        }
        if(dtsk != null){
            dtsk.cancel(true);
        }
        if(ltsk != null){
            ltsk.cancel(true);
        }
        if(lotsk != null){
            lotsk.cancel(true);
        }
        if(lrtsk != null){
            lrtsk.cancel(true);
        }
    }

    //モード選択メニューを表示
    private void showAdvancedMenu(){
        // Disables every mode that getIsModeValid rejects, so the user can pick only from the
        // modes allowed.
        setContentView(R.layout.mode_select);
        radio_e = this.findViewById(R.id.radio_e);
        radio_b = this.findViewById(R.id.radio_b);
        radio_a = this.findViewById(R.id.radio_a);
        radio_od = this.findViewById(R.id.radio_od);
        radio_oc = this.findViewById(R.id.radio_oc);
        radio_or = this.findViewById(R.id.radio_or);
        final Button btn_mode = findViewById(R.id.btn_mode);

        //選択できないモードをディセーブルに
        radio_e.setEnabled(appSettings.getIsModeValid(AppSettings.MODE_AUTO));
        radio_b.setEnabled(appSettings.getIsModeValid(AppSettings.MODE_BASIC));
        radio_a.setEnabled(appSettings.getIsModeValid(AppSettings.MODE_ANCHOR));
        radio_od.setEnabled(appSettings.getIsModeValid(AppSettings.MODE_DECOMP));
        radio_oc.setEnabled(appSettings.getIsModeValid(AppSettings.MODE_COMP));
        radio_or.setEnabled(appSettings.getIsModeValid(AppSettings.MODE_OBJREMOVE));

        // Each checked radio button sets its mode; if none is checked the click does nothing and
        // the menu stays on screen.
        btn_mode.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //モードの設定
                if (radio_e.isChecked())
                    appSettings.setMode(AppSettings.MODE_AUTO);

                if (radio_b.isChecked())
                    appSettings.setMode(AppSettings.MODE_BASIC);

                if (radio_a.isChecked())
                    appSettings.setMode(AppSettings.MODE_ANCHOR);

                if (radio_od.isChecked())
                    appSettings.setMode(AppSettings.MODE_DECOMP);

                if (radio_oc.isChecked())
                    appSettings.setMode(AppSettings.MODE_COMP);

                if (radio_or.isChecked())
                    appSettings.setMode(AppSettings.MODE_OBJREMOVE);

                if(radio_e.isChecked()||radio_b.isChecked()||radio_a.isChecked()||radio_od.isChecked()||radio_oc.isChecked()||radio_or.isChecked())
                    doInitPreviewLeveling(m_uris);

            }
        });
    }

    private void showSetting(){
        // The OK button has an empty handler because both controls save their values as soon as
        // they change.
        View customDialogView = getLayoutInflater().inflate(R.layout.setting, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(customDialogView).setPositiveButton("OK",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();

        SeekBar seekbar = customDialogView.findViewById(R.id.seek_jpgq);
        seek_txt = customDialogView.findViewById(R.id.text_jpgq);
        // Progress 0..50 maps to quality 50..100: jpg_q 90 is shown as progress 40, and dragging
        // to 25 sets jpg_q to 75.
        seekbar.setMax(50);
        seekbar.setProgress(jpg_q - 50);
        seek_txt.setText(String.valueOf(jpg_q));
        seekbar.setEnabled(PARAM_IS_PRO);

        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                jpg_q = progress + 50;
                seek_txt.setText(String.valueOf(jpg_q));
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                saveParam();
            }
        });

        Switch sw_a = customDialogView.findViewById(R.id.sw_amode);
        sw_a.setChecked(appSettings.getIsAdvancedMode());
        // The new flag is stored at once, but it only matters in continueProcess, so the mode menu
        // appears or is skipped from the next time the activity starts.
        sw_a.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                appSettings.setAdvancedMode(isChecked);
                saveParam();
            }
        });

    }

    //プリファレンスの保存
    private void saveParam(){
        // The keys "jpg_q" and "amode" have to match the ones read in loadParam.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putInt("jpg_q", jpg_q);
        editor.putBoolean("amode", appSettings.getIsAdvancedMode());
        // commit() writes synchronously, so the value is stored before the next launch reads it.
        editor.commit();
    }

    //プリファレンスの読み込み
    private void loadParam(){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Falls back to the AppSettings defaults when no value has been saved yet.
        jpg_q = preferences.getInt("jpg_q", AppSettings.jpg_q_default);
        appSettings.setAdvancedMode(preferences.getBoolean("amode", AppSettings.advanced_mode_default));
    }

    //レベリングのためのoverviewイメージを載せているページを用意
    private void doInitPreviewLeveling(ArrayList<Uri> uris) {
        // Display preview and thumbnail image
        Uri uri = uris.get(0);
        // Called once for each image or image group, so the layout, views and listeners are set up
        // again each time.
        setContentView(R.layout.edit);
        pbar = findViewById(R.id.progressBar);
        pbar_c = findViewById(R.id.progressBar2);
        ptxt = findViewById(R.id.textProgress);


        // Setting rotation buttons
        setRotationButtons(R.id.btn_up, 0);
        setRotationButtons(R.id.btn_dn, 1);
        setRotationButtons(R.id.btn_l, 2);
        setRotationButtons(R.id.btn_r, 3);
        setRotationButtons(R.id.btn_cw, 4);
        setRotationButtons(R.id.btn_cc, 5);

        // Image outputボタン(全コンバート処理へ)
        final ImageButton btn_done = findViewById(R.id.btn_done);
        btn_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // MODE_DECOMP writes two files from one load, and every other mode goes through
                // ConvertFullTask.
                if(appSettings.getMode() == AppSettings.MODE_DECOMP) {
                    dtsk = new ConvertFullOrthogonalTask();
                    dtsk.execute();
                }
                else{
                    ctsk = new ConvertFullTask();
                    ctsk.execute();
                }
            }
        });

        // 画像の順序を入れ替えて再ロードするボタン
        final ImageButton btn_rot= findViewById(R.id.btn_rot);
        btn_rot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Releases the current load before the same pair is loaded again with the other
                // image first.
                mThetaTool.close();

                lotsk = new LoadImageOrthogonalTask();
                //画像の順序を反転
                Collections.reverse(m_uris);
                lotsk.execute(m_uris);
            }
        });

        btn_setting = findViewById(R.id.btn_setting);
        btn_setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSetting();
            }
        });

        // Controls stay disabled while loading; each load task re-enables them when it finishes.
        setButtonsVisibility(false);
        // MODE_COMP loads the first two URIs as a pair and MODE_OBJREMOVE loads the first three;
        // every other mode loads only the head of the list.
        if (appSettings.getMode() == AppSettings.MODE_COMP){
            lotsk = new LoadImageOrthogonalTask();
            lotsk.execute(uris);
        }
        else if(appSettings.getMode() == AppSettings.MODE_OBJREMOVE){
            lrtsk = new LoadImageRemovalTask();
            lrtsk.execute(uris);
        }
        else {
            ltsk = new LoadImageTask();
            ltsk.execute(uri);
        }
    }

    /**
     * A field, not a local, because the seek bar listener set up in showSetting updates it.
     */
    private TextView seek_txt;

    // サムネイル画像の更新
    private void updateThumbnail() {
        // Update view
        ImageView previewImage = findViewById(R.id.imageView);
        // Shows the bitmap that the last ConvertThumbTask produced into mThetaTool.
        Bitmap image = mThetaTool.getThumbnailBitmap();
        previewImage.setImageBitmap(image);
    }

    // 回転ボタンの探索、クリック・ロングクリック時の設定
    private void setRotationButtons(int id, final int dir) {
        ImageButton btn = findViewById(id);

        // Small step
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickRot(dir, 0);
            }
        });

        // Large step
        btn.setOnLongClickListener(new View.OnLongClickListener() {
            // Long click uses the large step; returning true consumes the event so the short-step
            // click does not fire as well.
            @Override
            public boolean onLongClick(View v) {
                onClickRot(dir, 1);
                return true;
            }
        });
    }

    // 各ボタンの有効化・無効化
    private void setButtonsVisibility(boolean en) {
        // The six rotation buttons and btn_done follow en, but btn_rot is hidden whatever en is;
        // only setButtonsForCompVisibility shows it.
        ImageButton btn_up = findViewById(R.id.btn_up);
        btn_up.setEnabled(en);
        ImageButton btn_dn = findViewById(R.id.btn_dn);
        btn_dn.setEnabled(en);
        ImageButton btn_l = findViewById(R.id.btn_l);
        btn_l.setEnabled(en);
        ImageButton btn_r = findViewById(R.id.btn_r);
        btn_r.setEnabled(en);
        ImageButton btn_cw = findViewById(R.id.btn_cw);
        btn_cw.setEnabled(en);
        ImageButton btn_cc = findViewById(R.id.btn_cc);
        btn_cc.setEnabled(en);
        ImageButton btn_done = findViewById(R.id.btn_done);
        btn_done.setEnabled(en);
        ImageButton btn_rot = findViewById(R.id.btn_rot);
        btn_rot.setVisibility(View.GONE);
    }

    // 各ボタンの有効化・無効化(Composite)
    private void setButtonsForCompVisibility(boolean en) {
        // Used in MODE_COMP, where orientation is not adjusted by hand: the rotation buttons are
        // hidden and btn_rot, which swaps the pair, is shown instead.
        ImageButton btn_up = findViewById(R.id.btn_up);
        btn_up.setVisibility(View.GONE);
        ImageButton btn_dn = findViewById(R.id.btn_dn);
        btn_dn.setVisibility(View.GONE);
        ImageButton btn_l = findViewById(R.id.btn_l);
        btn_l.setVisibility(View.GONE);
        ImageButton btn_r = findViewById(R.id.btn_r);
        btn_r.setVisibility(View.GONE);
        ImageButton btn_cw = findViewById(R.id.btn_cw);
        btn_cw.setVisibility(View.GONE);
        ImageButton btn_cc = findViewById(R.id.btn_cc);
        btn_cc.setVisibility(View.GONE);
        ImageButton btn_rot = findViewById(R.id.btn_rot);
        btn_rot.setVisibility(View.VISIBLE);
        btn_rot.setEnabled(en);
        ImageButton btn_done = findViewById(R.id.btn_done);
        btn_done.setEnabled(en);
    }

    // 回転ボタンクリック時の処理
    public void onClickRot(int dir, int level) {
        // Pitch and roll move 0.5 per click or 10 per long click, yaw 2 or 20, and only one axis
        // changes per call. A long click on btn_l (dir 2, level 1) calls setUserMatrix(20, 0, 0).
        float m_d_pitch = 0, m_d_roll = 0, m_d_yaw = 0;
        float lvl = (level == 0) ? 0.5f : 10;

        switch (dir) {
            case 0:
                m_d_pitch = lvl;
                break;
            case 1:
                m_d_pitch = -lvl;
                break;
            case 2:
                if (level == 0)
                    m_d_yaw = 2;
                else
                    m_d_yaw = 20;
                break;
            case 3:
                if (level == 0)
                    m_d_yaw = -2;
                else
                    m_d_yaw = -20;
                break;
            case 4:
                m_d_roll = -lvl;
                break;
            default:
                m_d_roll = lvl;
                break;
        }
        // The arguments go in the order yaw, pitch, roll.
        mThetaTool.setUserMatrix(m_d_yaw, m_d_pitch, m_d_roll);
        //サムネイル画像の生成
        cttsk = new ConvertThumbTask();
        // ConvertThumbTask disables the buttons first, so a new click cannot start until this
        // thumbnail has been made.
        cttsk.execute();
    }

    private class ConvertThumbTask extends AsyncTask<Void, Integer, Integer> {
        @Override
        protected void onPreExecute() {
            setButtonsVisibility(false);
        }
        @Override
        protected Integer doInBackground(Void... ni) {
            // Only four parts for the thumbnail, against 100 for a full conversion.
            convertImage(4, true);
            return null;
        }
        @Override
        protected void onPostExecute(Integer n) {

            updateThumbnail();

            if (m_uris.size() == appSettings.getTotalImageNum()) {
                // For the 1st image

            }

            //次の画像をすぐに処理
            if (appSettings.getIsFinetune()) {
                // Keep button enable
                setButtonsVisibility(true);
            } else if(appSettings.getMode() == AppSettings.MODE_COMP) {    // 空間合成処理へ移行
                setButtonsForCompVisibility(true);
            }
            else{//フルコンバート処理へ移行
                ctsk = new ConvertFullTask();
                ctsk.execute();
            }
        }
    }

    /**
     * Splits one conversion into max_id parts, each given its index i, and queues them all. It
     * then blocks the calling background thread, polling every 16 ms, until the queue's completed
     * count equals max_id. The queue instance is deleted afterwards, so each conversion run works
     * on a queue instance of its own.
     */
    private void convertImage(int max_id, boolean is_thumb) {
        for (int i = 0; i < max_id; i++) {
            ThetaConvTask tsk = new ThetaConvTask();
            tsk.setParam(mThetaTool, i, max_id, is_thumb);
            TaskQueue.getInstance().addTask(tsk);
        }
        while (TaskQueue.getCompletedTasks() != max_id) {
            try {
                Thread.sleep(16);
            } catch (InterruptedException e) {
                // Do nothing
            }
        }
        TaskQueue.deleteInstance();
    }

    private class ConvertFullTask extends AsyncTask<Void, Integer, Integer> {
        @Override
        protected void onPreExecute() {
            if(appSettings.getMode() == AppSettings.MODE_COMP)
                setButtonsForCompVisibility(false);
            else
                setButtonsVisibility(false);
            pbar.setVisibility(View.VISIBLE);
        }
        @Override
        protected Integer doInBackground(Void... ni) {
            // Using 100 parts makes the completed count read directly as a percentage in
            // onProgressUpdate.
            int max_id = 100;
            boolean is_thumb = false;
            for (int i = 0; i < max_id; i++) {
                ThetaConvTask tsk = new ThetaConvTask();
                tsk.setParam(mThetaTool, i, max_id, is_thumb);
                TaskQueue.getInstance().addTask(tsk);
            }
            while (TaskQueue.getCompletedTasks() != max_id) {
                publishProgress(TaskQueue.getCompletedTasks());
                if (isCancelled()) {
                    TaskQueue.getInstance().cancelAllTasks();
                    TaskQueue.deleteInstance();
                    return null;
                }
                try {
                    Thread.sleep(16);
                } catch (InterruptedException e) {
                    // Do nothing
                }
            }

            // 画像の保存
            saveImage("PANO_", "");

            // Closed only after saveImage, which still reads the converted image and original path
            // from mThetaTool.
            mThetaTool.close();

            // Publishes the final count, 100, after the loop has stopped publishing.
            publishProgress(TaskQueue.getCompletedTasks());
            TaskQueue.deleteInstance();
            return null;
        }
        @Override
        protected void onProgressUpdate(Integer... n) {
            pbar.setProgress(n[0]);
            // For a batch, the image number is total + 1 − remaining: with 3 images and m_uris
            // still at 3, this shows "45% 1/3". Composite and object-removal runs make one output
            // from several images, so they show only the percentage.
            if ((appSettings.getTotalImageNum() != 1) && (appSettings.getMode() != AppSettings.MODE_COMP) && (appSettings.getMode() != AppSettings.MODE_OBJREMOVE)) {
                ptxt.setText(n[0] + "% " + String.valueOf(appSettings.getTotalImageNum() + 1 - m_uris.size()) + "/" + String.valueOf(appSettings.getTotalImageNum()));
            }
            else
                ptxt.setText(n[0] + "%");
        }
        @Override
        protected void onPostExecute(Integer n) {
            pbar.setVisibility(View.INVISIBLE);
            Toast toast = Toast.makeText(mcontext, "Finished!", Toast.LENGTH_SHORT);
            toast.show();
            // Goes on to the next image or closes the activity.
            nextProcess();
        }
    }

    private class ConvertFullOrthogonalTask extends AsyncTask<Void, Integer, Integer> {
        @Override
        protected void onPreExecute() {
            setButtonsVisibility(false);
            pbar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Integer doInBackground(Void... ni) {
            // Two passes of 100 parts each, one file per pass, sharing a single progress bar.
            int max_id = 100;
            boolean is_thumb = false;
            //正距方位を出力
            for (int j = 0; j < 2; j++) {
                //２回目は表裏反転させる
                if (j == 1)
                    mThetaTool.setUserMatrix(180,0,90);
                for (int i = 0; i < max_id; i++) {
                    ThetaConvTask tsk = new ThetaConvTask();
                    tsk.setParam(mThetaTool, i, max_id, is_thumb);
                    TaskQueue.getInstance().addTask(tsk);
                }
                while (TaskQueue.getCompletedTasks() != max_id) {
                    // Each pass fills half the bar: 60 parts done in the second pass gives 60/2 +
                    // 50 = 80.
                    publishProgress(TaskQueue.getCompletedTasks() / 2 + 50 * j);
                    if (isCancelled()) {
                        TaskQueue.getInstance().cancelAllTasks();
                        TaskQueue.deleteInstance();
                        return null;
                    }
                    try {
                        Thread.sleep(16);
                    } catch (InterruptedException e) {
                        // Do nothing
                    }
                }

                // 画像の保存
                if(j==0)
                    saveImage("ORTH_", "_normal");
                else
                    saveImage("ORTH_", "_ortho");

                publishProgress(TaskQueue.getCompletedTasks() / 2 + 50 * j);
                // Deleting the queue after each pass lets the second pass count its completed
                // parts from a new instance.
                TaskQueue.deleteInstance();
            }

            mThetaTool.close();

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... n) {
            pbar.setProgress(n[0]);
            // This task starts from btn_done only when the mode is MODE_DECOMP, so while that mode
            // stays set, only the plain percentage is shown.
            if ((appSettings.getTotalImageNum() != 1) && (appSettings.getMode() != AppSettings.MODE_DECOMP)) {
                ptxt.setText(n[0] + "% " + String.valueOf(appSettings.getTotalImageNum() + 1 - m_uris.size()) + "/" + String.valueOf(appSettings.getTotalImageNum()));
            }
            else
                ptxt.setText(n[0] + "%");
        }

        @Override
        protected void onPostExecute(Integer n) {
            pbar.setVisibility(View.INVISIBLE);
            Toast toast = Toast.makeText(mcontext, "Finished!", Toast.LENGTH_SHORT);
            toast.show();
            nextProcess();
        }
    }


    private class LoadImageTask extends AsyncTask<Uri, Integer, Integer> {
        @Override
        protected void onPreExecute() {
            setButtonsVisibility(false);
            pbar_c.setVisibility(View.VISIBLE);
        }
        @Override
        protected Integer  doInBackground(Uri... uri) {
            // Copies the shared content into a temporary file that ThetaTool can read from a path,
            // and keeps the display name for naming the output.
            String org_name = CommonTool.getDisplayName(uri[0], mcontext);
            File tfile = CommonTool.tmpSaveFile(uri[0], mcontext);
            String tmpPath = tfile.getPath();
            Log.d("ndk_lib", tmpPath);

            // True only for the first image of a batch, before nextProcess has removed any URI;
            // getIsExifReadUpdate decides from this how loadImage treats the Exif data.
            boolean is_init_image = m_uris.size() == appSettings.getTotalImageNum();
            // Exif情報の読み込み
            mThetaTool.loadImage(tfile, org_name, appSettings.getIsExifReadUpdate(is_init_image));

            // -1 marks a cancelled load, so onPostExecute does not start a thumbnail conversion.
            return (isCancelled()) ? -1 : 0;
        }
        @Override
        protected void onPostExecute(Integer n) {
            if (n != -1) {
                // The buttons come on here, but the ConvertThumbTask started next turns them off
                // again until its thumbnail is ready.
                setButtonsVisibility(true);
                pbar_c.setVisibility(View.INVISIBLE);
                // Convert thumbnail image
                cttsk = new ConvertThumbTask();
                cttsk.execute();
            }
        }
    }

    private class LoadImageOrthogonalTask extends AsyncTask<ArrayList<Uri>, Integer, Integer> {
        @Override
        protected void onPreExecute() {
            setButtonsVisibility(false);
            pbar_c.setVisibility(View.VISIBLE);
        }
        @Override
        protected Integer  doInBackground(ArrayList<Uri>... uri) {
            // Needs at least two URIs; the first one supplies the output name, so reversing m_uris
            // with btn_rot also changes the saved file's name.
            String org_name = CommonTool.getDisplayName(uri[0].get(0), mcontext);

            File tfile = CommonTool.tmpSaveFile(uri[0].get(0), mcontext);
            File tfile2 = CommonTool.tmpSaveFile(uri[0].get(1), mcontext);

            //正距方位のLoad
            mThetaTool.loadImageDual(tfile, tfile2, org_name, true);

            // The same matrix as the second pass of ConvertFullOrthogonalTask, set before the
            // thumbnail so the preview uses it.
            mThetaTool.setUserMatrix(180,0,90);

            return (isCancelled()) ? -1 : 0;
        }
        @Override
        protected void onPostExecute(Integer n) {
            if (n != -1) {
                setButtonsVisibility(true);
                pbar_c.setVisibility(View.INVISIBLE);
                // Convert thumbnail image
                cttsk = new ConvertThumbTask();
                cttsk.execute();
            }
        }
    }

    private class LoadImageRemovalTask extends AsyncTask<ArrayList<Uri>, Integer, Integer> {
        @Override
        protected void onPreExecute() {
            setButtonsVisibility(false);
            pbar_c.setVisibility(View.VISIBLE);
        }
        @Override
        protected Integer  doInBackground(ArrayList<Uri>... uri) {
            // Needs at least three URIs, all loaded together; the first one names the output.
            String org_name = CommonTool.getDisplayName(uri[0].get(0), mcontext);

            File tfile = CommonTool.tmpSaveFile(uri[0].get(0), mcontext);
            File tfile2 = CommonTool.tmpSaveFile(uri[0].get(1), mcontext);
            File tfile3 = CommonTool.tmpSaveFile(uri[0].get(2), mcontext);

            //3枚のLoad
            mThetaTool.loadImageTriple(tfile, tfile2, tfile3, org_name, true);

            return (isCancelled()) ? -1 : 0;
        }
        @Override
        protected void onPostExecute(Integer n) {
            if (n != -1) {
                setButtonsVisibility(true);
                pbar_c.setVisibility(View.INVISIBLE);
                // Convert thumbnail image
                cttsk = new ConvertThumbTask();
                cttsk.execute();
            }
        }
    }


    /**
     * Called after every full conversion; with several images in a non-composite mode, the
     * shortened list goes back through doInitPreviewLeveling, so 3 images make three rounds before
     * finish().
     */
    private void nextProcess(){
        //処理した画像は、リストから取り除く
        m_uris.remove(0);
        // Composite and object removal modes use all their images for one output, so they end
        // after that output and do not go on with the rest of the list.
        if((m_uris.size() == 0)||(appSettings.getMode() == AppSettings.MODE_COMP)||(appSettings.getMode() == AppSettings.MODE_OBJREMOVE)) {
            finish();
        }
        else {
            doInitPreviewLeveling(m_uris);
        }
    }

    //画像の保存
    private void saveImage(String prestr, String poststr){
        // The converted image is written to one temporary file, AddXmpInfo combines it with the
        // original's data into the final path, using the second temporary file on the way, and
        // both temporary files are deleted at the end.
        File tmpOut = CommonTool.createTempFilePath();
        File tmpOutAddExif = CommonTool.createTempFilePath();
        String tmpOutPath = tmpOut.getPath();
        String tmpOutAddExifPath = tmpOutAddExif.getPath();
        String m_ofpath = Environment.getExternalStorageDirectory() + "/Pictures/";


        File dir = new File(m_ofpath);
        if(!dir.exists()) {
            // A failed mkdirs is not acted on; only success is logged.
            boolean result = dir.mkdirs();
            if (result)
                Log.d("uri", "folder created");
        }
        // For example, prestr "ORTH_" and poststr "_normal" give
        // Pictures/ORTH_<prefix>_normal.JPG.
        String m_opath = m_ofpath + prestr + mThetaTool.getOrgPrefixName() + poststr + ".JPG";

        mThetaTool.saveConvertedImage(tmpOutPath, jpg_q);

        // XMP情報付加
        CommonTool.AddXmpInfo(mThetaTool.getOrgPath().getPath(), tmpOutPath, tmpOutAddExifPath, m_opath, mThetaTool.getOutputW(), mThetaTool.getOutputH());

        // 保存した画像の登録
        CommonTool.registImage(mThetaTool.getOrgName(), m_opath, mcontext, "image/jpeg");

        // 不要となったFilePathの削除
        tmpOut.delete();
        tmpOutAddExif.delete();
    }


    // パーミッション処理

    private final int REQUEST_PERMISSION = 1000;

    // 外部ストレージ権限
    private void checkPermissionStorage() {
        // 既に許可している
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // Already granted: continues at once, without waiting for a callback.
            continueProcess();
        }
        else {
            requestPermissionStorage();
        }
    }

    // 外部ストレージ権限を求める
    private void requestPermissionStorage() {
        // 権限の許可を求めるUIを表示
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_PERMISSION);
        }

        // 権限を求めるダイアログを表示する
        else {
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_PERMISSION);
        }
    }

    // 結果の受け取り
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == REQUEST_PERMISSION) {
            // 要求が中断された場合は結果が空になる
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // start process
                continueProcess();
            } else {
                Toast toast = Toast.makeText(this, "Cannot proceed.", Toast.LENGTH_SHORT);
                toast.show();
                finish();
            }
        }
    }
}
