/*
 * Edits one row of the ipcam_setting table, either adding a new camera entry or changing an
 * existing one. onCreate finds the views, then fillView picks the mode from whether the launching
 * intent carries an "id" extra, and preloads the fields or proposes a default channel name;
 * setListener then wires the buttons. isModify, id and strChanNameOld, set in fillView, are read
 * later by the save listener, so fillView must run before any click is handled. Saving validates
 * the required fields, checks the channel name is unique, asks for confirmation, writes through
 * DatabaseHelper and finishes with RESULT_OK; cancel finishes with RESULT_CANCELED.
 */
package com.tutk.VideoViewerLZJ;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.tutk.Util.ActivtyUtil;

/**
 * <h4>功能：IPCAM信息编辑</h4>
 */
public class ActSetting extends Activity {
    public static int TEXT_MAX_SIZE = 15;
    private boolean isModify = false; //当前的操作是:新增，更新
    private Button btnSave;
    private Button btnCancle;
    private EditText edtChanName;
    private EditText edtDevId;
    private EditText edtDevPwd;
    private EditText edtViewingAcc;
    private EditText edtViewingPwd;
    /**
     * Row key of the entry being edited; only meaningful when isModify is true.
     */
    private int id;
    /**
     * Channel name loaded from the database, kept so that saving an unchanged name skips the
     * uniqueness check; stays empty in add mode.
     */
    private String strChanNameOld;

    /**
     * Called when the activity is first created.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting);
        findView();
        // Must precede setListener because it sets the mode fields that the save listener reads.
        fillView();

        setListener();
        //设置进来后，处于设备ID的输入状态
        edtDevId.requestFocus();
    }

    /**
     * 查找组件
     */
    private void findView() {
        btnSave = (Button) findViewById(R.id.BtnSave);
        btnCancle = (Button) findViewById(R.id.BtnCancle);

        edtChanName = (EditText) findViewById(R.id.chanName);
        edtDevId = (EditText) findViewById(R.id.devID);
        edtDevPwd = (EditText) findViewById(R.id.devPwd);
        edtViewingAcc = (EditText) findViewById(R.id.viewingAcc);
        edtViewingPwd = (EditText) findViewById(R.id.viewingPwd);
    }

    /**
     * 填充内容
     */
    private void fillView() {
        Intent intent = this.getIntent();
        Bundle bundle = intent.getExtras();

        // Reset first so the comparison in the save listener never sees null.
        this.strChanNameOld = "";
        //操作为修改
        if (bundle != null && bundle.containsKey("id")) {
            DatabaseHelper helper = new DatabaseHelper(this);
            try {
                isModify = true;
                id = bundle.getInt("id");

                //读取需要编辑的IPCam信息
                Cursor cursor = helper.query(id);
                // The result of moveToFirst is not checked; if the id matches no row, the
                // getString calls throw, the catch below shows the message as a toast, and
                // isModify remains true with the fields left unfilled.
                cursor.moveToFirst();

                // Columns are read by position 1 to 5 as channel name, device ID, device password,
                // viewing account and viewing password, so the query's column order must match
                // this.
                this.strChanNameOld = cursor.getString(1);
                edtChanName.setText(strChanNameOld);
                edtDevId.setText(cursor.getString(2));
                edtDevPwd.setText(cursor.getString(3));
                edtViewingAcc.setText(cursor.getString(4));
                edtViewingPwd.setText(cursor.getString(5));
                cursor.close();
            } catch (Exception e) {
                String str = "Exception:" + e.getMessage();
                ActivtyUtil.openToast(this, str);
            }
            // Placed after the try/catch so the helper is closed whether loading succeeded or
            // failed.
            helper.close();
        }
        //操作为新增
        else {
            int nNum = 0;
            try {
                // On failure nNum stays 0 and is then raised to 1 below.
                nNum = DatabaseHelper.getCount(this, "ipcam_setting");
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The row count itself becomes the suffix: with 0 rows, or a failed count, the name is
            // the preset text plus " 1"; with 3 existing rows it is the preset plus " 3".
            nNum = nNum > 0 ? nNum : 1;
            String sChanName = this.getText(R.string.chan_name_preset) + " " + nNum;
            edtChanName.setText(sChanName);
        }
    }

    private View.OnClickListener btnSaveListener = new View.OnClickListener() {

        public void onClick(View v) {
            String strChanName = edtChanName.getText().toString().trim();

            //检验输入格式是否正确
            if (strChanName.length() <= 0) {
                ActivtyUtil.showAlert(ActSetting.this, getText(R.string.tips_must_enter), getText(R.string.tips_channame), getText(R.string.btn_ok));
            } else if (edtDevId.getText().toString().trim().length() <= 0) {
                ActivtyUtil.showAlert(ActSetting.this, getText(R.string.tips_must_enter), getText(R.string.tips_devid), getText(R.string.btn_ok));
            } else if (edtDevPwd.getText().toString().trim().length() <= 0) {
                ActivtyUtil.showAlert(ActSetting.this, getText(R.string.tips_must_enter), getText(R.string.tips_devpwd), getText(R.string.btn_ok));
            } else {
                //判断通道名是否存在[保存时设置]
                boolean bNeedCheck = false; //是否需要检索数据库
                // When editing, the check runs only if the name changed, so keeping the entry's
                // own name does not match its own row and block the save.
                if (isModify) {
                    if (!strChanName.equals(strChanNameOld)) {
                        bNeedCheck = true;
                    }
                } else {
                    bNeedCheck = true;
                }
                if (bNeedCheck && isExistInDB(strChanName)) {
                    ActivtyUtil.showAlert(ActSetting.this, getText(R.string.tips), getText(R.string.tips_same_channame), getText(R.string.btn_ok));
                    return;
                }

                //弹出对话框
                StringBuffer sb = new StringBuffer();
                // The prompt reads like "<tips_save5> [Cam 1] ?", with wording that depends on the
                // mode.
                if (isModify) {
                    sb.append(ActSetting.this.getText(R.string.tips_save4));
                } else {
                    sb.append(ActSetting.this.getText(R.string.tips_save5));
                }
                sb.append(" [");
                sb.append(strChanName);
                sb.append("] ?");

                String strTitle;
                if (isModify) {
                    strTitle = ActSetting.this.getText(R.string.tips_save2).toString();
                } else {
                    strTitle = ActSetting.this.getText(R.string.tips_save6).toString();
                }
                new AlertDialog.Builder(ActSetting.this).setTitle(strTitle).setMessage(sb.toString()).setIcon(R.drawable.icon).setPositiveButton(ActSetting.this.getText(R.string.btn_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        try {

                            //存数据库
                            ContentValues contentValue = new ContentValues();
                            // Fields are read again at confirmation time and trimmed, except the
                            // viewing account and password, which are stored as typed.
                            String sChanName = edtChanName.getText().toString().trim();
                            contentValue.put("chan_name", sChanName);
                            // The device ID is stored upper-cased, so "abc123" is saved as
                            // "ABC123".
                            contentValue.put("dev_id", edtDevId.getText().toString().trim().toUpperCase());
                            contentValue.put("dev_pwd", edtDevPwd.getText().toString().trim());
                            contentValue.put("view_acc", edtViewingAcc.getText().toString());
                            contentValue.put("view_pwd", edtViewingPwd.getText().toString());

                            //还原局域网信息
                            contentValue.put("local_p2pserv", "");
                            contentValue.put("local_relayserv", "");

                            if (isModify) {
                                DatabaseHelper.update(ActSetting.this, "ipcam_setting", contentValue, id);
                                Log.i("dev", "ActSetting: " + "updateDB:ChanName=" + sChanName);
                            } else {
                                DatabaseHelper.insert(ActSetting.this, "ipcam_setting", contentValue);
                                Log.i("dev", "ActSetting: " + "addDB: ChanName=" + sChanName);
                            }

                            //返回状态码
                            ActSetting.this.setResult(RESULT_OK);
                            ActSetting.this.finish();

                            //提示保存完毕
                            if (isModify) {
                                ActivtyUtil.openToast(ActSetting.this, ActSetting.this.getText(R.string.tips_save7).toString());
                            } else {
                                ActivtyUtil.openToast(ActSetting.this, ActSetting.this.getText(R.string.tips_save8).toString());
                            }
                        } catch (Exception e) {
                            // On any failure the activity stays open and shows the exception
                            // message, so the user can retry.
                            String str = "Exception: " + e.getMessage();
                            ActivtyUtil.openToast(ActSetting.this, str);
                        }
                    }
                }).setNegativeButton(ActSetting.this.getText(R.string.btn_no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
            }
        }
    };

    /**
     * 在数据库中检索通道名(用来判断是否存在)
     */
    protected boolean isExistInDB(String strChanName) {
        // Returns true only when the query succeeds and yields at least one row; an exception or a
        // null cursor counts as not found, so the save is allowed to proceed.
        boolean bErr = false;
        DatabaseHelper helper = new DatabaseHelper(this);
        Cursor cursor = null;
        try {
            cursor = helper.query(strChanName);
        } catch (Exception e) {
            e.printStackTrace();
            bErr = true;
        }
        if (cursor != null) {
            Log.i("dev", "cursor.getCount()=" + cursor.getCount());
        }
        boolean bExist = (bErr || cursor == null || cursor.getCount() <= 0) ? false : true;
        // Cursor and helper are closed on every path before the result is returned.
        if (cursor != null) cursor.close();
        helper.close();
        return bExist;
    }

    /**
     * 取消按钮响应事件
     */
    private View.OnClickListener btnCancleListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Closes without touching the database, so the caller can tell a cancel from a save by
            // the result code.
            ActSetting.this.setResult(RESULT_CANCELED); //返回状态码
            ActSetting.this.finish();
        }
    };

    /**
     * 设置监听器
     */
    protected void setListener() {
        // Links each button to its handler and registers the text watcher on the device ID field.
        btnSave.setOnClickListener(btnSaveListener);
        btnCancle.setOnClickListener(btnCancleListener);
        edtDevId.addTextChangedListener(textContentWatcher);
    }

    /**
     * 监听EditText值的变化
     */
    private TextWatcher textContentWatcher = new TextWatcher() {

        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
    };

}
