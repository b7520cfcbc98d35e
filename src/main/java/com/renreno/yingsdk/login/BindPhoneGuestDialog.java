/*
 * Shows a dialog that binds a guest account to a phone number, using an SMS code and a new
 * password. Each EditText watcher copies its text into a string field. Focus-loss listeners check
 * those strings against SdkConstant patterns, and the shared click listener re-checks all three
 * before acting. Sending the code and binding each run a signed HTTPS GET on a new thread, then
 * post the parsed ret and msg to pHandler, which shows toasts and resets the countdown. refresh()
 * loads accountType and userID_text from YingSP, so it must run before a bind can use them.
 */
package com.renreno.yingsdk.login;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renreno.yingsdk.SdkConstant;
import com.renreno.yingsdk.YingSDK;
import com.renreno.yingsdk.net.HttpsRequest;
import com.renreno.yingsdk.util.InfoUtil;
import com.renreno.yingsdk.util.LogUtil;
import com.renreno.yingsdk.util.sharepre.YingSP;
import com.renreno.yingsdk.vologin.Vo_UserID_Data;

import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * HandlerLeak is suppressed because pHandler is an anonymous inner Handler that keeps a reference
 * to this dialog.
 */
@SuppressLint("HandlerLeak")
public class BindPhoneGuestDialog extends Dialog {

    public static String TAG = BindPhoneGuestDialog.class.getSimpleName();

    Button button_close;
    TextView bind_prompt;

    Context context;

    EditText edit_phoneNum;
    EditText edit_code;
    EditText edit_password;
    TextView btn_sendSms;
    ImageView btn_passVisible;
    Button btn_clear;
    Button btn_bind;
    TextView tv_today_notips;

    /**
     * Guest user ID sent in the bind request; it is set only in refresh() when the stored login
     * type is not 1.
     */
    String userID_text;
    String phoneNum_text;
    /**
     * Starts as an empty string and is then kept in step with edit_code by its watcher.
     */
    String smscode_text = "";
    String password_text;
    /**
     * Login type read from YingSP in refresh(); the value 1 makes both the bind and send-code
     * branches stop with a toast.
     */
    int accountType = 0;

    List<Vo_UserID_Data> userIDList;
    /**
     * Validation flags, set when a field loses focus and recomputed on every click.
     */
    boolean isAccTrue = false;
    boolean isCodeTrue = false;
    boolean isPswdTrue = false;


    /**
     * 60-second cooldown for the send-code button, ticking once a second; with 42500 ms left the
     * label shows "42秒" because long division drops the fraction.
     */
    CountDownTimer timer = new CountDownTimer(60000, 1000) {

        @Override
        public void onTick(long millisUntilFinished) {
            btn_sendSms.setText((millisUntilFinished / 1000) + "秒");
        }

        @Override
        public void onFinish() {
            // onFinish is also called directly by pHandler and refresh() to reset the button
            // early, so cancel() stops any running countdown from overwriting the label with later
            // ticks.
            timer.cancel();
            // btn_sendSms is only assigned in onCreate, so this guards a reset made before the
            // views are looked up.
            if (btn_sendSms != null) {
                btn_sendSms.setEnabled(true);
                btn_sendSms.setText("发送验证码");
            }
        }
    };

    public BindPhoneGuestDialog(Context context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        this.context = context;
        LogUtil.d(TAG, "BindPhoneGuestDialog init");

        // The layout is found by name at runtime; getIdentifier returns 0 when no such layout
        // exists, and the dialog is then left without a content view.
        int id = context.getResources().getIdentifier("yingsdk_game_login_bind_phone_guest_dialog", "layout", context.getPackageName());
        if (id != 0) {
            View view = View.inflate(context, id, null);
            setContentView(view);
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The view found under this name is cast to ImageView and given the phone drawable, which
        // is also resolved by name.
        ImageView ima_phone = (ImageView) findViewById("yingsdk_login_registered_accont_textview");
        int ima_phone_id = context.getResources().getIdentifier("yingsdk_login_edit_phone", "drawable", context.getPackageName());
        ima_phone.setImageResource(ima_phone_id);


        button_close = (Button) findViewById("yingsdk_dialog_btn_close");
        button_close.setVisibility(View.VISIBLE);
        button_close.setOnClickListener(clickListener);

        btn_bind = (Button) findViewById("yingsdk_dialog_btn_bind");
        btn_bind.setVisibility(View.VISIBLE);
        btn_bind.setOnClickListener(clickListener);

        bind_prompt = (TextView) findViewById("yingsdk_game_login_bind_prompt");

        btn_clear = (Button) findViewById("yingsdk_login_btn_clear");
        btn_clear.setOnClickListener(clickListener);

        btn_passVisible = (ImageView) findViewById("yingsdk_login_btn_passVisible");
        btn_passVisible.setOnClickListener(clickListener);

        tv_today_notips = (TextView) findViewById("yingsdk_bind_notips");
        tv_today_notips.setOnClickListener(clickListener);

        edit_phoneNum = (EditText) findViewById("yingsdk_login_registered_edit_userid");
        edit_phoneNum.setHint("11位手机号码");
        //edit_phoneNum输入框监听
        edit_phoneNum.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Only stores the text; the phone format is checked when focus leaves and again on
                // every click.
                phoneNum_text = editable.toString();
            }
        });
        //edit_phoneNum失去焦点监听
        edit_phoneNum.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // b is the new focus state, so the check runs only when focus leaves and something
                // was typed; an empty field shows no toast.
                if (!b && phoneNum_text != null && phoneNum_text.length() > 0) {
                    isAccTrue = Pattern.matches(SdkConstant.Regular_phone, phoneNum_text);
                    if (!isAccTrue) {
                        Toast.makeText(context, "手机号为11位数字", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });


        edit_code = (EditText) findViewById("yingsdk_login_registered_edit_code");
        edit_code.setHint("请输入验证码");
        //edit_code输入框监听
        edit_code.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                smscode_text = editable.toString();
            }
        });
        //edit_code失去焦点监听
        edit_code.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b && smscode_text != null && smscode_text.length() > 0) {
                    isCodeTrue = Pattern.matches(SdkConstant.Regular_code, smscode_text);
                    if (!isCodeTrue) {
                        Toast.makeText(context, "验证码有误", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        btn_sendSms = (TextView) findViewById("yingsdk_login_registered_phone_btn_sendSms");
        btn_sendSms.setOnClickListener(clickListener);

        edit_password = (EditText) findViewById("yingsdk_login_registered_edit_password");
        edit_password.setHint("密码：6~18个数字字母组合");
        //edit_password输入框监听
        edit_password.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                password_text = editable.toString();
                Log.d(TAG, "afterTextChanged");
                // The password-visible icon is shown only while the password field has text.
                if (!TextUtils.isEmpty(password_text)) {
                    Log.d(TAG, "aaaa");
                    btn_passVisible.setVisibility(View.VISIBLE);
                } else {
                    btn_passVisible.setVisibility(View.GONE);
                }
            }
        });
        //edit_password失去焦点监听
        edit_password.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b && password_text != null && password_text.length() > 0) {
                    isPswdTrue = Pattern.matches(SdkConstant.Regular_passwd, password_text);
                    if (!isPswdTrue) {
                        Toast.makeText(context, "密码不符合规范", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // All three flags are recomputed on every click, whichever view was clicked. The bind
            // and send-code branches therefore judge the current text even if a field never lost
            // focus.
            isCodeTrue = Pattern.matches(SdkConstant.Regular_code, smscode_text);
            isAccTrue = Pattern.matches(SdkConstant.Regular_phone, phoneNum_text);
            isPswdTrue = Pattern.matches(SdkConstant.Regular_passwd, password_text);

            if (v == btn_clear) {
                phoneNum_text = "";
                edit_phoneNum.setText(phoneNum_text);
            } else if (v == btn_bind) {

                if (accountType == 1) {
                    Toast.makeText(context, "已经过手机号验证,无需再绑定", Toast.LENGTH_SHORT).show();
                } else {
                    // Binding starts only when all three patterns match. Otherwise one toast is
                    // picked in a fixed order: empty phone, bad code, empty password, bad
                    // password, then bad phone. A matching code and password with a phone that
                    // fails Regular_phone fall through to the last toast.
                    if (isAccTrue && isCodeTrue && isPswdTrue) {
                        new Thread(networkTask).start();
                    } else {
                        if (TextUtils.isEmpty(phoneNum_text)) {
                            Toast.makeText(context, "请输入手机号", Toast.LENGTH_SHORT).show();
                        } else {
                            if (!isCodeTrue) {
                                Toast.makeText(context, "请输入验证码", Toast.LENGTH_SHORT).show();
                            } else {
                                if (TextUtils.isEmpty(password_text)) {
                                    Toast.makeText(context, "请输入密码", Toast.LENGTH_SHORT).show();
                                } else {
                                    if (!isPswdTrue) {
                                        Toast.makeText(context, "密码为6-18位，数字字母组合", Toast.LENGTH_SHORT).show();
                                    } else {
                                        if (!isAccTrue) {
                                            Toast.makeText(context, "手机号为11位数字", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (v == btn_sendSms) {
                if (accountType == 1) {
                    Toast.makeText(context, "已经过手机号验证,无需再绑定", Toast.LENGTH_SHORT).show();
                } else {
                    // This branch needs only a matching phone. It starts the countdown, sends on a
                    // background thread and disables the button. The button comes back when the
                    // timer ends, or earlier when pHandler reports a send failure.
                    if (isAccTrue) {//验证手机号合法
                        timer.start();
                        new Thread(smsNetworkTask).start();
                        btn_sendSms.setEnabled(false);
                    } else {
                        Toast.makeText(context, "手机号为11位数字", Toast.LENGTH_SHORT).show();
                    }
                }
            } else if (v == button_close) {
                dismiss();
            } else if (v == tv_today_notips) {
                clickNoTipsConfirm();
            } else if (v == btn_passVisible) {
                edit_password.setText("");
            }
        }
    };

    //弹出确认框
    private void clickNoTipsConfirm() {
        // Confirming stores the no-tips flag and the current epoch milliseconds as a string in
        // YingSP, then closes this dialog. Cancelling only logs and leaves the dialog open.
        new AlertDialog.Builder(context).setMessage("确定本日不再提示？")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LogUtil.d(TAG, "本日不再提示");
                        LogUtil.d(TAG, "System.currentTimeMillis():" + System.currentTimeMillis());
                        YingSP.savaNoTips(true);
                        YingSP.savaCurrentTimeMills(System.currentTimeMillis() + "");
                        dismiss();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LogUtil.d(TAG, "取消本日不再提示,停留在绑定手机页面");
                    }
                }).show();
    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the dialog. what 0
     * carries bind results and what 1 carries send-code failures, each with ret and msgdata in the
     * bundle.
     */
    private Handler pHandler = new Handler() {//在主线程接收网络线程的消息并更新UI
        public void handleMessage(Message msg) {

            super.handleMessage(msg);
            if (msg != null) {
                Bundle data = msg.getData();
                if (msg.what == 0 && data != null) {
                    int ret = data.getInt("ret");
                    // ret 0 means the bind succeeded, and the dialog is closed through the SDK
                    // dialog manager rather than by dismiss() here. Any other ret shows the
                    // server's msg text.
                    if (ret == 0) {
                        Toast.makeText(context, "恭喜绑定成功", Toast.LENGTH_SHORT).show();
                        YingSDK.getInstance().getDialogManager().BindPhoneGuestDialog_dismiss();
                    } else {
                        Toast.makeText(context, data.getString("msgdata"), Toast.LENGTH_SHORT).show();

                    }

                } else if (msg.what == 1 && data != null) {
                    int ret = data.getInt("ret");
                    // Only failed sends are posted with what 1, so the countdown is reset at once
                    // to allow another try.
                    timer.onFinish();
                    // Three ret values get fixed local messages; every other value shows the msg
                    // text from the bundle.
                    if (ret == 116) {
                        Toast.makeText(context, "频率控制，请求过多", Toast.LENGTH_SHORT).show();
                    } else if (ret == 109) {
                        Toast.makeText(context, "手机号已绑定，请更换手机号", Toast.LENGTH_SHORT).show();
                    } else if (ret == 117) {
                        Toast.makeText(context, "帐号非法，不符合规则", Toast.LENGTH_SHORT).show();
                    } else {

                        Toast.makeText(context, data.getString("msgdata"), Toast.LENGTH_SHORT).show();
                    }

                }
            }
        }

    };
    //游客账号绑定手机请求子网络线程
    Runnable networkTask = new Runnable() {

        @Override
        public void run() {
            // bindRequest returns "" when the HTTPS call throws. new JSONObject("") throws
            // JSONException, so a failed request ends in the catch branch below.
            String response = bindRequest();
            LogUtil.d(TAG, "networkTask: " + response);
            JSONObject json;
            try {
                json = new JSONObject(response);
                if (json != null) {
                    int ret = Integer.parseInt(json.getString("ret"));
                    Message message = new Message();
                    message.what = 0;
                    Bundle bdata = new Bundle();
                    bdata.putInt("ret", ret);
                    bdata.putString("msgdata", json.getString("msg"));
                    message.setData(bdata);
                    pHandler.sendMessage(message);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                // The fallback reports ret -1 with the SDK network error text, and pHandler shows
                // that text because -1 is not 0.
                Message message = pHandler.obtainMessage(0);
                message.getData().putInt("ret", -1);
                message.getData().putString("msgdata", SdkConstant.NET_ERROR_MSG);
                pHandler.sendMessage(message);
            }

        }
    };
    //发送短信验证码请求子网络线程
    Runnable smsNetworkTask = new Runnable() {

        @Override
        public void run() {
            String response = sendSMSRequest();
            JSONObject json;
            try {
                json = new JSONObject(response);
                if (json != null) {
                    // A successful send posts nothing, so the countdown keeps running and the
                    // button stays disabled until it ends.
                    int ret = Integer.parseInt(json.getString("ret"));

                    if (ret == 0) {//发送成功

                    } else {
                        Message message = new Message();
                        message.what = 1;
                        Bundle bdata = new Bundle();
                        bdata.putInt("ret", ret);
                        bdata.putString("msgdata", json.getString("msg"));
                        message.setData(bdata);
                        pHandler.sendMessage(message);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // No ret is put here, so getInt("ret") in pHandler returns 0. That matches none of
                // the three special codes, so the handler shows NET_ERROR_MSG.
                Message message = pHandler.obtainMessage(1);
                message.getData().putString("msgdata", SdkConstant.NET_ERROR_MSG);
                pHandler.sendMessage(message);
            }
        }
    };

    /**
     * Builds the send-code request from a fixed action and type, the phone, the channel ID and a
     * timestamp in seconds. InfoUtil.makeQueryString turns these into a query string, which is
     * signed with the app secret and has the sign appended. The app ID goes after sendSMS_URL,
     * ahead of the query. Returns an empty string if the GET throws.
     */
    private String sendSMSRequest() {

        HashMap<String, String> map = new HashMap<String, String>();
        map.put("action", "bind");
        map.put("type", "1");
        map.put("phoneNumber", phoneNum_text);
        map.put("channelID", YingSDK.getInstance().getVo_Ying_Data().getYing_ChannelID());
        map.put("ts", (System.currentTimeMillis() / 1000) + "");

        String appSecret = YingSDK.getInstance().getVo_Ying_Data().getYing_AppSecret();
        String queryString = InfoUtil.makeQueryString(map);
        String sign = InfoUtil.makeSign(queryString, appSecret);
        queryString = queryString + "&sign=" + sign;
        String url = SdkConstant.sendSMS_URL + YingSDK.getInstance().getVo_Ying_Data().getYing_AppID() + "?" + queryString;

        String result = "";
        try {
            result = HttpsRequest.doHttpsGet(url);
        } catch (Exception e) {

            e.printStackTrace();
        }

        return result;
    }

    /**
     * Uses the same signing scheme as sendSMSRequest but targets Bind_URL. The password is sent as
     * an InfoUtil.md5 hash, and the user ID is the one stored by refresh(). Returns an empty
     * string on any exception.
     */
    private String bindRequest() {

        HashMap<String, String> map = new HashMap<String, String>();
        map.put("phoneNumber", phoneNum_text);
        map.put("code", smscode_text);
        map.put("userID", userID_text);
        map.put("ts", (System.currentTimeMillis() / 1000) + "");
        map.put("pwd", InfoUtil.md5(password_text, "MD5"));

        String appSecret = YingSDK.getInstance().getVo_Ying_Data().getYing_AppSecret();
        String queryString = InfoUtil.makeQueryString(map);
        String sign = InfoUtil.makeSign(queryString, appSecret);
        queryString = queryString + "&sign=" + sign;
        String url = SdkConstant.Bind_URL + YingSDK.getInstance().getVo_Ying_Data().getYing_AppID() + "?" + queryString;

        String result = "";
        try {
            result = HttpsRequest.doHttpsGet(url);
        } catch (Exception e) {

            e.printStackTrace();
        }

        return result;
    }


    /**
     * 清空输入内容并按登录类型重新读取账号信息
     */
    public void refresh() {
        phoneNum_text = "";
        password_text = "";
        smscode_text = "";

        edit_phoneNum.setText("");
        edit_code.setText("");
        edit_password.setText("");

        // Resets the send-code button at once in case a countdown from an earlier showing is still
        // running.
        timer.onFinish();

        Log.d(TAG, "YingSP.getLoginType()" + YingSP.getLoginType());
        accountType = Integer.valueOf(YingSP.getLoginType());
        // For login type 1, userID_text keeps whatever value it held before, and both bind paths
        // are blocked for that type anyway.
        if (accountType != 1) {
            userID_text = YingSP.getUserId();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                this.dismiss();
                break;
            default:
                break;
        }
        // Back closes the dialog, and returning false reports the key event as not consumed.
        return false;
    }

    /**
     * Resolves the view id by name, with resource type "id" in the app's package, at every call,
     * so callers pass layout names instead of R constants.
     */
    public View findViewById(String resName) {
        return super.findViewById(getContext().getResources().getIdentifier(resName, "id", getContext().getPackageName()));
    }
}
