/*
 * Full-screen dialog that binds a phone number to the current account by means of an SMS code. On
 * every click the typed phone number and code are re-checked against the SdkConstant patterns. The
 * SMS request or the bind request then runs on a new Thread, and the thread posts its result as a
 * Message to pHandler. pHandler shows toasts, and on success it saves the binding and asks the
 * dialog manager to dismiss the dialog. Views are found by resource name in onCreate, so refresh
 * and the click handling need onCreate to have run; userID_text is assigned only in refresh, and
 * it is sent as the bind request's userID.
 */
package com.renreno.yingsdk.login;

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
import com.renreno.yingsdk.util.JsonListUtil;
import com.renreno.yingsdk.util.LogUtil;
import com.renreno.yingsdk.util.sharepre.YingSP;
import com.renreno.yingsdk.vologin.Vo_UserID_Data;

import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class BindPhoneDialog extends Dialog {

    public static String TAG = "TAG";
    Context context;
    TextView tv_today_notips;
    Button button_close, btn_bind, btn_clear;
    TextView btn_sendSms;
    EditText edit_phoneNum, edit_code;
    TextView bind_prompt;

    /**
     * Copies of the two inputs, kept current by the TextWatchers; they stay null until the user
     * first edits a field or refresh sets them to "".
     */
    String userID_text, phoneNum_text, smscode_text;
    /**
     * A value of 1 makes both the send and the bind buttons show the "already verified" toast
     * instead of making a request.
     */
    int accountType = 0;
    List<Vo_UserID_Data> userIDList;
    /**
     * Both flags are recomputed on every click, so the focus-loss checks only drive the immediate
     * toasts.
     */
    boolean isAccTrue = false;
    boolean isCodeTrue = false;

    public BindPhoneDialog(Context context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        this.context = context;

        // The layout is looked up by name at runtime; if no such resource exists the id is 0, no
        // content view is set, and the view lookups in onCreate then return null.
        int id = context.getResources().getIdentifier("yingsdk_game_login_bind_phone_dialog", "layout", context.getPackageName());
        if (id != 0) {
            View view = View.inflate(context, id, null);//加载布局文件
            setContentView(view);//填充到当前布局中
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The view is cast to ImageView and given the drawable that the next line resolves by
        // name.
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
        tv_today_notips = (TextView) findViewById("yingsdk_bind_notips");
        tv_today_notips.setOnClickListener(clickListener);

        edit_phoneNum = (EditText) findViewById("yingsdk_login_registered_edit_userid");
        edit_phoneNum.setHint("11位手机号码");
        edit_phoneNum.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Stores the raw text only; validation happens on focus loss and on clicks.
                phoneNum_text = editable.toString();
            }
        });
        edit_phoneNum.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // The check runs only when focus leaves a non-empty field, so an empty field never
                // shows this toast.
                if (!hasFocus) {
                    if (phoneNum_text != null && phoneNum_text.length() > 0) {
                        // Regular_phone needs a 1 followed by exactly ten digits, so "12345678901"
                        // passes while "12345" and "22345678901" fail.
                        isAccTrue = Pattern.matches(SdkConstant.Regular_phone, phoneNum_text);
                        if (!isAccTrue) {
                            Toast.makeText(context, "手机号为11位数字", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });

        edit_code = (EditText) findViewById("yingsdk_login_registered_edit_code");
        edit_code.setHint("请输入验证码");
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
        edit_code.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    if (smscode_text != null && smscode_text.length() > 0) {
                        // Regular_code accepts 4 to 6 digits, so "1234" and "123456" pass while
                        // "123" and "12a4" fail.
                        isCodeTrue = Pattern.matches(SdkConstant.Regular_code, smscode_text);
                        if (!isCodeTrue) {
                            Toast.makeText(context, "验证码有误", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });
        btn_sendSms = (TextView) findViewById("yingsdk_login_registered_phone_btn_sendSms");
        btn_sendSms.setOnClickListener(clickListener);
    }

    /**
     * One-minute countdown that ticks every second; onTick shows whole seconds left, so 59999 ms
     * shows "59秒" because of integer division.
     */
    CountDownTimer timer = new CountDownTimer(60000, 1000) {
        @Override
        public void onTick(long l) {
            btn_sendSms.setText(l / 1000 + "秒");
        }

        @Override
        public void onFinish() {
            // pHandler and refresh also call onFinish directly to unlock the button early. The
            // cancel call stops any countdown that is still running in that case, and the null
            // check covers a call made before onCreate has found the button.
            timer.cancel();
            if (btn_sendSms != null) {
                btn_sendSms.setEnabled(true);
                btn_sendSms.setText("发送验证码");
            }
        }
    };

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The flags are recomputed on every click, including clear and close, so the bind and
            // send branches use the current text rather than an older focus-loss result.
            isCodeTrue = Pattern.matches(SdkConstant.Regular_code, smscode_text);
            isAccTrue = Pattern.matches(SdkConstant.Regular_phone, phoneNum_text);
            if (view == btn_clear) {
                // Only the phone field is cleared; setting its text fires the TextWatcher, which
                // keeps phoneNum_text equal to "".
                phoneNum_text = "";
                edit_phoneNum.setText(phoneNum_text);
            } else if (view == btn_bind) {
                if (accountType != 1) {
                    if (isAccTrue && isCodeTrue) {
                        // The bind call is a blocking HTTPS GET, so it runs off the UI thread, and
                        // its result comes back through pHandler with what = 0.
                        new Thread(networkTask).start();
                    } else {
                        // Only the first failing rule is reported, in this order: empty phone,
                        // empty code, bad code, bad phone. For example, phone "123" with code "12"
                        // shows the code-format toast, not the phone toast.
                        if (TextUtils.isEmpty(phoneNum_text)) {
                            Toast.makeText(context, "请输入手机号", Toast.LENGTH_SHORT).show();
                        } else if (TextUtils.isEmpty(smscode_text)) {
                            Toast.makeText(context, "请输入验证码", Toast.LENGTH_SHORT).show();
                        } else if (!isCodeTrue) {
                            Toast.makeText(context, "验证码格式错误", Toast.LENGTH_SHORT).show();
                        } else if (!isAccTrue) {
                            Toast.makeText(context, "手机号为11位数字", Toast.LENGTH_SHORT).show();
                        }
                    }
                } else
                    Toast.makeText(context, "已经过手机号验证,无需再绑定", Toast.LENGTH_SHORT).show();
            } else if (view == btn_sendSms) {
                if (accountType != 1) {
                    if (isAccTrue) {
                        // 设置验证码发送倒计时
                        timer.start();
                        // The timer starts and the button is disabled before any response arrives.
                        // The button therefore stays locked for the full minute unless
                        // smsNetworkTask reports a failure, which makes pHandler end the countdown
                        // early.
                        new Thread(smsNetworkTask).start();
                        btn_sendSms.setEnabled(false);//1分钟内不可点发送验证码
                    } else {
                        Toast.makeText(context, "手机号为11位数字", Toast.LENGTH_SHORT).show();
                    }
                } else
                    Toast.makeText(context, "已经过手机号验证,无需再绑定", Toast.LENGTH_SHORT).show();
            } else if (view == button_close) {
                dismiss();
            } else if (view == tv_today_notips) {
                clickNoTipsConfirm();
            }
        }
    };

    /**
     * Asks for confirmation. On confirm it stores the no-tips flag and the current time in
     * milliseconds, as a string, through YingSP and closes the dialog; on cancel it only logs and
     * the dialog stays open.
     */
    private void clickNoTipsConfirm() {
        String title = "确定本日不再提示？";
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setMessage(title);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                LogUtil.d(TAG, "本日不再提示");
                LogUtil.d(TAG, "System.currentTimeMillis():" + System.currentTimeMillis());
                YingSP.savaNoTips(true);
                YingSP.savaCurrentTimeMills(System.currentTimeMillis() + "");
                dismiss();
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                LogUtil.d(TAG, "取消本日不再提示,停留在绑定手机页面");
            }
        }).show();
    }

    /**
     * 请求发送验证码
     *
     * @return
     */
    private String sendSMSRequest() {
        // Builds the parameter map, turns it into a query string with InfoUtil.makeQueryString,
        // signs that string with the app secret, then sends a GET to sendSMS_URL plus the app ID.
        // ts is in whole seconds, so a clock of 12345 ms gives "12". Any exception is swallowed
        // and "" is returned.
        HashMap<String, String> postData = new HashMap<>();//封装参数的map
        postData.put("action", "bind");
        postData.put("type", "1");
        postData.put("phoneNumber", phoneNum_text);
        postData.put("channelID", YingSDK.getInstance().getVo_Ying_Data().getYing_ChannelID());
        long tsLong = System.currentTimeMillis() / 1000;
        postData.put("ts", tsLong + "");

        String app_secret = YingSDK.getInstance().getVo_Ying_Data().getYing_AppSecret();
        String queryStr = InfoUtil.makeQueryString(postData);//对参数进行拼装
        String signStr = InfoUtil.makeSign(queryStr, app_secret);//生成签名
        // sign is appended after signing, so it is not itself part of the signed string.
        queryStr = queryStr + "&sign=" + signStr;

        String Request_URL = SdkConstant.sendSMS_URL + YingSDK.getInstance().getVo_Ying_Data().getYing_AppID() + "?" + queryStr;

        String resp = "";
        try {
            resp = HttpsRequest.doHttpsGet(Request_URL);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resp;
    }

    /**
     * Uses the same signing and GET scheme as sendSMSRequest, but sends the phone, code and
     * userID_text to Bind_URL, with no action, type or channelID.
     */
    private String bindRequest() {
        HashMap<String, String> postData = new HashMap<>();//封装参数的map
        postData.put("phoneNumber", phoneNum_text);
        postData.put("code", smscode_text);
        postData.put("userID", userID_text);
        long tsLong = System.currentTimeMillis() / 1000;
        postData.put("ts", tsLong + "");

        String app_secret = YingSDK.getInstance().getVo_Ying_Data().getYing_AppSecret();
        String queryStr = InfoUtil.makeQueryString(postData);//对参数进行拼装
        String signStr = InfoUtil.makeSign(queryStr, app_secret);//生成签名
        queryStr = queryStr + "&sign=" + signStr;

        String Request_URL = SdkConstant.Bind_URL + YingSDK.getInstance().getVo_Ying_Data().getYing_AppID() + "?" + queryStr;

        String resp = "";
        try {
            resp = HttpsRequest.doHttpsGet(Request_URL);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resp;
    }

    Runnable networkTask = new Runnable() {
        @Override
        public void run() {
            // When the request failed, result is "", and the JSONObject constructor throws
            // JSONException on it. The catch then posts ret -1, which shows the failure toast.
            // getString also accepts a numeric ret, which parseInt then converts.
            String result = bindRequest();
            try {
                JSONObject jsonObject = new JSONObject(result);
                if (jsonObject != null) {
                    int ret = Integer.parseInt(jsonObject.getString("ret"));

                    // Every ret is posted with what = 0; pHandler decides between success and
                    // failure.
                    Message message = new Message();
                    message.what = 0;
                    Bundle bundle = new Bundle();
                    bundle.putInt("ret", ret);
                    message.setData(bundle);
                    pHandler.sendMessage(message);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Message message = pHandler.obtainMessage(0);
                message.getData().putInt("ret", -1);
                pHandler.sendMessage(message);
            }
        }
    };

    Runnable smsNetworkTask = new Runnable() {
        @Override
        public void run() {
            String result = sendSMSRequest();
            try {
                JSONObject jsonObject = new JSONObject(result);
                if (jsonObject != null) {
                    int ret = Integer.parseInt(jsonObject.getString("ret"));

                    // Only failures are posted, with what = 1; a ret of 0 leaves the countdown
                    // running.
                    if (ret != 0) {
                        Message message = new Message();
                        message.what = 1;
                        Bundle bundle = new Bundle();
                        bundle.putInt("ret", ret);
                        message.setData(bundle);
                        pHandler.sendMessage(message);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                pHandler.sendEmptyMessage(1);
            }
        }
    };

    /**
     * The no-argument Handler constructor binds it to the Looper of the thread that builds the
     * dialog, so worker-thread results are handled on that thread, where the toasts and the timer
     * reset run.
     */
    private Handler pHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg != null) {
                Bundle messageData = msg.getData();
                if (msg.what == 0 && messageData != null) {
                    int ret = messageData.getInt("ret");
                    if (ret == 0) {
                        // On ret 0 the account is saved locally through JsonListUtil with
                        // userID_text and the bound phone, and then the dialog manager closes the
                        // dialog. Any other ret only shows the failure toast and the dialog stays
                        // open.
                        JsonListUtil.saveUserID_Data(context, userID_text, "", 1, phoneNum_text);
                        Toast.makeText(context, "恭喜绑定成功，可以使用手机号登录哦", Toast.LENGTH_SHORT).show();
                        YingSDK.getInstance().getDialogManager().BindPhoneDialog_dismiss();
                    } else
                        Toast.makeText(context, "绑定失败", Toast.LENGTH_SHORT).show();
                } else if (msg.what == 1 && messageData != null) {
                    int ret = messageData.getInt("ret");
                    // Ends the countdown at once so a new code can be requested after a failure.
                    // The ret then picks the toast: for example, 116 shows the too-many-requests
                    // message and any unlisted code shows the generic send-failure message.
                    timer.onFinish();
                    if (ret == 116)
                        Toast.makeText(context, "频率控制，请求过多", Toast.LENGTH_SHORT).show();
                    else if (ret == 109)
                        Toast.makeText(context, "手机号已绑定，请更换手机号", Toast.LENGTH_SHORT).show();
                    else if (ret == 117)
                        Toast.makeText(context, "帐号非法，不符合规则", Toast.LENGTH_SHORT).show();
                    else
                        Toast.makeText(context, "验证码发送失败", Toast.LENGTH_SHORT).show();

                }
            }
        }
    };

    /**
     * Empties both inputs and their copies, unlocks the send button through timer.onFinish, and
     * then reloads the user ID from YingSP unless the stored login type is 1. It uses the
     * EditTexts, so it needs onCreate to have run first.
     */
    public void refresh() {
        phoneNum_text = "";
        smscode_text = "";
        edit_phoneNum.setText("");
        edit_code.setText("");
        timer.onFinish();
        // Integer.valueOf throws NumberFormatException if the stored login type is not numeric.
        accountType = Integer.valueOf(YingSP.getLoginType());
        if (accountType != 1)
            userID_text = YingSP.getUserId();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back dismisses the dialog; false is returned for every key, including Back.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            dismiss();
        }
        return false;
    }

    /**
     * 按资源名查找控件
     *
     * @param resName 控件的资源名
     */
    public View findViewById(String resName) {
        // getIdentifier returns 0 for an unknown name, and then no view carries that id, so the
        // method returns null.
        return super.findViewById(getContext().getResources().getIdentifier(resName, "id", getContext().getPackageName()));
    }

}
