/*
 * Runs a full-screen account login dialog. It caches what the user types, checks the user ID and
 * password against SdkConstant patterns on click, and runs the login request on a background
 * thread. That thread signs a GET query with the app secret and parses the JSON reply. On success
 * it stores session fields through YingSP, dismisses the dialog and reports to YingSDK; on failure
 * it hands a Message to pHandler, which shows a toast on the UI thread. muserList, the list of up
 * to five remembered accounts, is shared by the dropdown adapter, the save-after-login step and
 * the delete/refresh path, and each change is written back under "YingAccountSp"/"yingsp". Views
 * are found by resource name in onCreate, so listeners and showAccountList depend on onCreate
 * having run.
 */
package com.renreno.yingsdk.login;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.renreno.yingsdk.SdkConstant;
import com.renreno.yingsdk.YingSDK;
import com.renreno.yingsdk.bean.User;
import com.renreno.yingsdk.net.HttpsRequest;
import com.renreno.yingsdk.util.InfoUtil;
import com.renreno.yingsdk.util.LogUtil;
import com.renreno.yingsdk.util.SharedPreferenceUtil;
import com.renreno.yingsdk.util.sharepre.YingSP;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Dialog, not an Activity, so it can be shown over any Context; the sibling dialogs it opens go
 * through YingSDK's dialog manager.
 */
public class LoginYingDialog extends Dialog {
     public static String TAG = "LoginYingDialog";
    Context context;
    Button button_close;
    ImageButton moreSelectButton;
    Button btn_login;
    ImageView btn_passVisible;
    Button btn_registered;
    Button btn_getbackpwd;
    EditText edit_userID;
    EditText edit_password;
    /**
     * Remembered accounts, most recent first. The focus listener and refresh replace this
     * reference with the stored copy, and the adapter reads the field on every call, so it always
     * sees the current list.
     */
    List<User> muserList;
    /**
     * Kept in sync by the TextWatcher on each edit, so click and focus handlers read this instead
     * of querying the EditText.
     */
    String userID_text = "";
    String password_text = "";
    boolean isAccTrue = false;  //账号格式是否合法
    boolean isPswdTrue = false; //密码格式是否合法
    boolean isBind = false;  //是否绑定手机
    /**
     * Built lazily on the first dropdown request and reused afterwards.
     */
    private PopupWindow pop;
    private  myAdapter adapter;
    private  ListView listView;
    /**
     * Copied from the last successful login reply and also passed along unchanged in the failure
     * reports.
     */
    private int enableIdCardAuth;
    public LoginYingDialog(Context _context) {
        // The translucent no-title theme lets the inflated layout supply all visible chrome.
        super(_context, android.R.style.Theme_Translucent_NoTitleBar);

        this.context = _context;
        // The layout is resolved by name at runtime; if the name is not found, getIdentifier
        // returns 0 and no content view is set.
        int id = _context.getResources().getIdentifier("yingsdk_game_login_ying_dialog", "layout",
                _context.getPackageName());

        if (id != 0) {
            View myview = View.inflate(_context, id, null);
            setContentView(myview);
        }
    }
    /**
     * One listener serves all the buttons and tells them apart by reference equality with the
     * stored view fields.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Validation is redone on every click from the cached text, because the focus
            // listeners only update these flags when a field loses focus.
            isAccTrue = Pattern.matches(SdkConstant.Regular_userID,userID_text);
            isPswdTrue = Pattern.matches(SdkConstant.Regular_passwd,password_text);
            if (v == btn_login) {	//登录
                if(isAccTrue&&isPswdTrue) {
                    // The request runs off the main thread because Android rejects network I/O on
                    // the UI thread.
                    new Thread(networkTask).start();  //登录请求
                }else{
                    // Emptiness is checked before the patterns so the user gets the most basic
                    // message first. For example, with both fields empty only "请输入用户名" is shown.
                    if (TextUtils.isEmpty(userID_text)) {
                        Toast.makeText(context, "请输入用户名", Toast.LENGTH_SHORT).show();
                    } else if (TextUtils.isEmpty(password_text)) {
                        Toast.makeText(context, "请输入密码", Toast.LENGTH_SHORT).show();
                    } else if (!isAccTrue){
                        Toast.makeText(context, "用户名为6-18位，数字字母组合", Toast.LENGTH_SHORT).show();
                    }
                    else if (!isPswdTrue){
                        Toast.makeText(context, "密码为6-18位，数字字母组合", Toast.LENGTH_SHORT).show();
                    }
                }
            } else if(v == moreSelectButton) {       //更多账号列表
                showAccountList();
            } else if (v == button_close){      //返回
                LogUtil.d(TAG,"button_close");
                // The dialog closes first, then the dialog manager shows the login entry dialog in
                // its place.
                dismiss();
                YingSDK.getInstance().getDialogManager().loginDialog_show();
            } else if (v == btn_registered){    //注册
                YingSDK.getInstance().getDialogManager().registeredDialog_show();
            } else if (v == btn_getbackpwd){     //修改密码
                YingSDK.getInstance().getDialogManager().FixPasswdDialog_show();
            } else if (v == btn_passVisible){   //点击删除密码内容
                // Clearing the text fires the password watcher, which sets password_text to "" and
                // hides this icon again.
                edit_password.setText("");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Calls the String overload below, which maps the name to an id in the app's package.
        button_close  = (Button) findViewById("yingsdk_dialog_ying_btn_close");

        button_close.setVisibility(View.VISIBLE);
        button_close.setOnClickListener(clickListener);

        btn_login = (Button)findViewById("yingsdk_dialog_ying_btn_login");
        btn_login.setOnClickListener(clickListener);

        btn_passVisible = (ImageView)findViewById("yingsdk_login_btn_passVisible");
        btn_passVisible.setOnClickListener(clickListener);

        btn_registered = (Button)findViewById("yingsdk_dialog_ying_btn_registered");
        btn_registered.setOnClickListener(clickListener);

        btn_getbackpwd = (Button)findViewById("yingsdk_dialog_ying_btn_getbackpwd");
        btn_getbackpwd.setOnClickListener(clickListener);

        moreSelectButton = (ImageButton)findViewById("ImageButton02");
        moreSelectButton.setOnClickListener(clickListener);

        // The list and adapter exist before the user-ID focus listener can replace muserList;
        // listView is only shown later inside the popup.
        muserList = new ArrayList<User>();
        adapter = new myAdapter();
        listView = new ListView(context);
        listView.setAdapter(adapter);

        edit_userID = (EditText)findViewById("yingsdk_login_registered_edit_userid");
        edit_userID.setHint("6~18位数字字母组合");
        edit_userID.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // Only the final text is needed, so the other two callbacks stay empty.
                userID_text = s.toString();
            }
        });

        edit_userID.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                // The format warning is held back until focus leaves the field, so the user is not
                // warned while still typing.
                if (!hasFocus) {    //输入完毕再提示规则不合法
                    if (userID_text!=null&&userID_text.length()>0) {
                        isAccTrue = Pattern.matches(SdkConstant.Regular_userID, userID_text);
                        if(!isAccTrue){
                            Toast.makeText(context, "账号有误", Toast.LENGTH_SHORT).show();
                        }
                    }
                }

                // This runs on every focus change, gaining or losing. It reloads the stored
                // account list and casts it without a check to List<User>.
                Object o = SharedPreferenceUtil.get(context,"YingAccountSp","yingsp");  //查出的SP里面的User
                if (o != null) {
                    LogUtil.d(TAG, "object SP里面存的所有账号:" + o);
                    muserList = (List<User>) o;
                    if (muserList.size() != 0) {   //list有缓存数据
                        boolean isSaved = false;
                        for (User user : muserList) {
                            // ORs across every entry. For example, with [a1, b2] stored and "b2"
                            // typed, isSaved becomes true and the password is kept.
                            isSaved = isSaved || user.getAccount().equals(userID_text);
                        }
                        if (isSaved) {  //判断是否数据库已经有此账号
                            Log.d(TAG, "数据库已经有此账号,不用删掉密码");
                        } else {
                            // The user ID is not in the stored list, so a password left from
                            // another account would be wrong. setText("") also resets
                            // password_text through the watcher.
                            edit_password.setText("");   //账号改变了,密码清空
                            Log.d(TAG, "密码要重新输入");
                        }

                    }
                }
            }

        });


        edit_password = (EditText)findViewById("yingsdk_login_registered_edit_password");
        edit_password.setHint("6~18位数字字母组合");
        edit_password.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                password_text = s.toString();
                Log.d(TAG,"afterTextChanged");
                // The clear-password icon is shown only while there is text to clear.
                if(!TextUtils.isEmpty(password_text)){
                    Log.d(TAG,"aaaa");
                    btn_passVisible.setVisibility(View.VISIBLE);
                }else {
                    btn_passVisible.setVisibility(View.GONE);
                }
            }

        });


        edit_password.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    Log.d(TAG,"edit_password hasFocus");
                }else if (password_text!=null&&password_text.length()>0){   //输入完毕再提示规则不合法
                    isPswdTrue = Pattern.matches(SdkConstant.Regular_passwd,password_text);
                    if (!isPswdTrue){
                        Toast.makeText(context, "密码不合法规范", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * 显示账号下拉列表
     */
    public void showAccountList() {
        if (pop == null) {
            // The width is read from edit_userID on the first call only, so the popup keeps that
            // width afterwards.
            pop = new PopupWindow(listView,edit_userID.getWidth(),
                    ViewGroup.LayoutParams.WRAP_CONTENT );
            // Lets the popup take focus while it is showing the list.
            pop.setFocusable(true);
            Log.d(TAG,"aaa");
        }
        pop.showAsDropDown(edit_userID);
        Log.d(TAG,"bbb");
    }

    /**
     * 保存登录的账号（密码不写入SP）
     */
    private void SavaLoginAcPwd() {
        // Closes the dropdown, since the list under it is about to be reordered.
        if (pop != null) {
            pop.dismiss();
        }
        // Stays -1 unless a match is found. With duplicates, the loop keeps the last matching
        // index.
        int isHaveIn = -1;
        if (!TextUtils.isEmpty(userID_text)) {
            for (int i = 0; i < muserList.size(); i++) {   //遍历list,是否包含当前要登录的账号
                if (muserList.get(i).getAccount().equals(userID_text)) {
                    LogUtil.d(TAG, "已经有此账号了，要判断密码是否一致");
                    isHaveIn = i;   //取账号在list中的位置
                }
            }

            if (isHaveIn != -1) {   //已经有此账号
                User tempUser = new User(userID_text, password_text);
                // Shifts the entries before the match down one slot, then puts the new entry at
                // the front. For example, [a, b, c] with match at 2 becomes [c', a, b].
                for (int i = isHaveIn; i > 0; i--) {
                    muserList.set(i, muserList.get(i - 1));
                }
                muserList.set(0, tempUser);
            } else {   //无此账号,增加新的账号

                // Appending first grows the list by one so the shift below has a free slot. For
                // example, [a, b] plus n becomes [a, b, n], then [a, a, b] after the shift, then
                // [n, a, b].
                muserList.add(new User(userID_text, password_text));
                for (int i = muserList.size() - 1; i > 0; i--) {
                    muserList.set(i, muserList.get(i - 1));
                }
                muserList.set(0, new User(userID_text, password_text));

            }
            LogUtil.d(TAG, "muserList.size():" + muserList.size());
            // Each call adds at most one entry, so removing the last one keeps the list at five as
            // long as the stored list already held no more than five.
            if (muserList.size() > 5) {   //多于5个账号,删掉第6个账号
                muserList.remove(muserList.size() - 1);
            }
            // Persists the new order, which the focus listener and refresh reload later, then
            // redraws the dropdown rows.
            SharedPreferenceUtil.save(context, "YingAccountSp", "yingsp", muserList);
            adapter.notifyDataSetChanged();
        }
    }


    /**
     * 登录请求
     * @return 服务器返回内容
     */
    private String LoginRequest(){
        LogUtil.d(TAG,"YingAccount LoginRequest");

        HashMap<String,String> map = new HashMap<String,String>();
        // The "2" marks an account login, per the existing comment.
        map.put("type","2");    //账号登录
        map.put("userID",userID_text);
        // The password is sent as an MD5 hash from InfoUtil, not as plain text.
        map.put("pwd", InfoUtil.md5(password_text, "MD5"));
        // The timestamp is in whole seconds since the epoch.
        map.put("ts", "" + System.currentTimeMillis() / 1000);
        map.put("channelID", YingSDK.getInstance().getVo_Ying_Data().getYing_ChannelID());  //渠道号

        String AppSecret = YingSDK.getInstance().getVo_Ying_Data().getYing_AppSecret();
        // The sign is computed over the query string before "&sign=" is appended, so the appended
        // part is not covered by the sign.
        String queryStr = InfoUtil.makeQueryString(map);
        String sign = InfoUtil.makeSign(queryStr, AppSecret);
        queryStr = queryStr + "&sign=" + sign;

        // The app id is appended directly to the base login URL as a path suffix.
        String baseUrl = SdkConstant.Login_URL+ YingSDK.getInstance().getVo_Ying_Data().getYing_AppID();
        String url = baseUrl +"?"+ queryStr;
        LogUtil.d(TAG, "账号登录url : "+baseUrl);
        // An exception leaves "" as the return value. new JSONObject("") then throws
        // JSONException, which sends the caller into its network-error branch.
        String ret = "";
        try {
            ret = HttpsRequest.doHttpsGet(url);  //账号登录请求
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Created on the thread that builds the dialog, normally the main thread, so handleMessage and
     * posted Runnables run where the views can be touched.
     */
    private Handler pHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg != null) {
                Bundle data = msg.getData();
                if (msg.what == 0) {
                    if (data != null) {
                        // getInt returns 0 when "ret" is absent, as in the JSONException path,
                        // which only puts "msgdata". That case falls to the else branch and shows
                        // the error text.
                        int serviceCode = data.getInt("ret");
                        if (serviceCode == 111) {
                            Toast.makeText(context, "登录失败，用户名或密码错误", Toast.LENGTH_SHORT).show();
                            // Only the password is cleared, so the user ID stays filled in for a
                            // retry.
                            edit_password.setText("");    //密码错误,清空
                        } else if (serviceCode == 112) {
                            Toast.makeText(context, "登录失败，过期请使用账号密码重新登录", Toast.LENGTH_SHORT).show();
                            // The dialog manager is asked to show the login entry dialog.
                            YingSDK.getInstance().getDialogManager().loginDialog_show();
                        } else {
                            Toast.makeText(context, data.getString("msgdata"), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        }
    };


    //网络线程 登录的回调
    Runnable networkTask = new Runnable() {

        @Override
        public void run() {
            String ret = LoginRequest();
            LogUtil.d(TAG, "Ying networkBack" + ret);

            JSONObject json = null;
            try {
                json = new JSONObject(ret);
                if (json != null) {
                    // The server sends "ret" as a string, so it is read with getString and then
                    // parsed into an int.
                    int serviceCode = Integer.parseInt(json.getString("ret"));
                    String msg = json.getString("msg");
                    if (serviceCode == 0) {   //服务器验证成功
                        String userID = json.getString("userID");
                        String token = json.getString("token");
                        String yingID = json.getString("yingID");
                        int accountType = Integer.parseInt(json.getString("accountType"));
                        String phone = "";
                        // A phone number is read only for account type 2; the dialog treats a
                        // non-empty phone as a bound phone.
                        if(accountType == 2){
                            phone = json.getString("phoneNumber");
                        }
                        // Saving the account touches the popup and the adapter, so it is posted to
                        // pHandler's thread rather than run here.
                        pHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                SavaLoginAcPwd();//保存登录的账号
                            }
                        });
                        //用来提交登录数据
                        YingSP.saveUserID(userID);
                        YingSP.saveToken(token);
                        YingSP.saveLoginType(accountType + "");
                        YingSP.savaSubmitId(json.getString("id"));
                        YingSP.saveIsRealName(json.getInt("idCardAuth"));
                        Log.d(TAG, "idCardAuth===" + json.getInt("idCardAuth"));
                        YingSP.saveIsForceidCardAuth(json.getInt("forceIdCardAuth"));
                        Log.d(TAG, "forceIdCardAuth===" + json.getInt("forceIdCardAuth"));
                        enableIdCardAuth = json.getInt("enableIdCardAuth");
                        Log.d(TAG, "enableIdCardAuth:" + enableIdCardAuth);

                        if (TextUtils.isEmpty(phone))
                            isBind = false;
                        else isBind = true;
                        dismiss();
                        // Passes the success code 0 along with the IDs, token, phone-bound flag
                        // and enableIdCardAuth to the SDK.
                        YingSDK.getInstance().Message(serviceCode, userID, yingID, token, msg,isBind,enableIdCardAuth);

                    } else {  //服务器验证失败
                        // what = 0 is the only case pHandler acts on. The Bundle carries the
                        // server code for the 111 and 112 branches.
                        Message myMsg = new Message();
                        myMsg.what = 0;
                        Bundle data = new Bundle();
                        data.putInt("ret", serviceCode);
                        data.putString("msgdata", msg);
                        myMsg.setData(data);
                        pHandler.sendMessage(myMsg);
                        // The SDK receives the failure with empty IDs and token, alongside the
                        // toast shown by pHandler.
                        YingSDK.getInstance().Message(serviceCode, "", "", "", msg, isBind, enableIdCardAuth);

                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
                // obtainMessage(0) sets what to 0. getData() returns a fresh empty Bundle, so
                // "ret" is absent and reads as 0.
                Message myMsg = pHandler.obtainMessage(0);
                myMsg.getData().putString("msgdata", SdkConstant.NET_ERROR_MSG);
                pHandler.sendMessage(myMsg);
                // Reports -1 to the SDK for a reply that could not be parsed.
                YingSDK.getInstance().Message(-1, "", "", "", SdkConstant.NET_ERROR_MSG, isBind, enableIdCardAuth);
            }
        }

    };


    /**
     *	账号列表适配器
     */
    class myAdapter extends BaseAdapter {
        LayoutInflater mInflater ;
        public myAdapter() {
            mInflater= LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Reads the current field, so a list replaced by refresh or the focus listener is
            // counted correctly.
            return muserList.size();
        }

        @Override
        public Object getItem(int position) {
            return muserList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Account and password are read from the list at bind time and captured for the row's
            // click handlers.
            final String loginaccount = muserList.get(position).getAccount();
            LogUtil.d(TAG, "loginaccount===" + loginaccount);
            final String loginpwd = muserList.get(position).getPassword();

            final ViewHolder holder;
            // Rows are recycled through a ViewHolder stored as the view tag, so the name lookups
            // and inflation happen only for new rows.
            if (convertView == null) {
                holder = new ViewHolder();
                int id = context.getResources().getIdentifier("popup", "layout",
                        context.getPackageName());
                convertView = mInflater.inflate(id,null);

                holder.view = (TextView)convertView.findViewById(getContext().getResources().getIdentifier("mQQ", "id",
                        getContext().getPackageName()));
                holder.button = (ImageButton)convertView.findViewById(getContext().getResources().getIdentifier("mQQDelete", "id",
                        getContext().getPackageName()));
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }
            holder.view.setText(loginaccount);   //文本显示账号列表item
            // Listeners are reattached on every bind because a recycled row may now show a
            // different position.
            holder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LogUtil.d(TAG, "当前选中的账号:" + loginaccount);
                    edit_userID.setText(loginaccount);
                    edit_password.setText(loginpwd);

                    //点击某个账号,自动跳到第一条
                    User tempUser = muserList.get(position);
                    // Moves the chosen entry to the front in memory only. Nothing is saved or
                    // redrawn here; the order persists through the next SavaLoginAcPwd.
                    for (int i = position; i >0 ; i--) {
                        muserList.set(i,muserList.get(i-1));
                    }
                    muserList.set(0,tempUser);

                    LogUtil.d(TAG, "muserList:" + muserList.toString());
                    LogUtil.d(TAG, "position:" + position);
                    pop.dismiss();   //弹窗消失
                }
            });

            holder.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The entry is removed only after the user confirms; "取消" just closes the
                    // alert.
                    new AlertDialog.Builder(context).setMessage("确认是否清除账号信息？")
                            .setNegativeButton("取消",null)
                            .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    //删除的是输入框中的账号时,清空输入框
                                    String deletePopAccount = muserList.get(position).getAccount();
                                    String deleteEditAccount = edit_userID.getText().toString();
                                    Log.d(TAG,"position:"+position);
                                    Log.d(TAG,"deletePopAccount"+deletePopAccount);
                                    Log.d(TAG,"deleteEditAccount"+deleteEditAccount);
                                    // If the deleted account is the one shown in the field, both
                                    // inputs are cleared so its password does not stay on screen.
                                    if (deletePopAccount.equals(deleteEditAccount)){
                                        Log.d(TAG,"正在准备删除记录的账号");
                                        edit_userID.setText("");
                                        edit_password.setText("");
                                    }
                                    // Removes the entry, persists the shorter list, redraws the
                                    // rows, then refreshes the fields from the stored list.
                                    muserList.remove(position);
                                    SharedPreferenceUtil.save(context, "YingAccountSp", "yingsp", muserList);
                                    adapter.notifyDataSetChanged();
                                    refresh();

                                }
                            }).show();

                }
            });
            return convertView;
        }

        /**
         * Caches a row's text and delete button so getView skips the lookups on reuse.
         */
        class ViewHolder {
            TextView view;
            ImageButton button;
            void setId(int id) {
                view.setId(id);
                button.setId(id);
            }
        }

    }

    //下拉框的item被删除时,当前账号刷新
    public void refresh(){
        LogUtil.d(TAG,"查询 refresh");

        Object object = SharedPreferenceUtil.get(context,"YingAccountSp","yingsp"); // 从SP中读取保存的账号
        if (object != null) {
            LogUtil.d(TAG, "object SP里面存的所有账号:" + object);
            // Replaces the in-memory list with the stored copy, so any unsaved reordering is
            // dropped.
            muserList = (List<User>) object;
            if (muserList.size() != 0) {   //list有缓存数据
                //刷新要显示的账号和密码
                LogUtil.d(TAG, "muserList.size():" + muserList.size());
                userID_text = muserList.get(0).getAccount();
                password_text = muserList.get(0).getPassword();
            }else{
                userID_text = "";
                password_text = "";
            }
        }else{
            userID_text = "";
            password_text = "";
        }
        // setText fires both TextWatchers, so the cached text and the clear-icon visibility
        // follow.
        edit_userID.setText(userID_text);
        edit_password.setText(password_text);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the dialog. The method returns false for every key, so the event is reported
        // as not handled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            dismiss();

        }
        return false;
    }

    /**
     * Resolves an id by its resource name in the app's package at runtime, so the layout ids need
     * no generated R class.
     */
    public View findViewById(String name) {
        return super.findViewById(getContext().getResources().getIdentifier(name, "id",
                getContext().getPackageName()));
    }
}
