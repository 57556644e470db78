/*
 * A test screen that drives the platform layer by hand. onCreate initialises the platform with a
 * listener that records whether init succeeded and which user id came back from login. Each button
 * then sends login, logout, role, pay or event calls filled with fixed sample data. Every activity
 * lifecycle callback is forwarded to TZGamePlatform after the superclass call. Login and pay are
 * refused until init has reported code 1, and the stored user id is reused as uid and open_id in
 * the later role and pay data. The back key either uses the platform's exit dialog or asks for
 * confirmation itself.
 */
package com.ralvenor.channel.yingyongbao.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.ralvenor.channel.yyb.R;
import com.ralvenor.common.callback.TZGameGlobalListener;
import com.ralvenor.common.utils.LogUtils;
import com.ralvenor.platform.TZGamePlatform;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity implements View.OnClickListener {

    private Button btnLogin, btnPay;
    public Button btnLogOut;
    public Button btnkf;
    private Button createRoleBtn;   //创建角色
    private Button roleGradeUpBtn;  //角色升级
    private Button btnEnter;
    private Button btnLoadNewPlugin, btnCfg;

    /**
     * Set from the user_id key of a successful login result. optLong gives 0 when that key is
     * missing, and the field also stays 0 until a login succeeds.
     */
    private long userId;
    /**
     * Guards the login and pay buttons. Only an init result with code 1 sets it to true, and any
     * other code sets it back to false.
     */
    private boolean isInitSuccess = false;
    private EditText pay_edt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initView looks up the buttons, because findViewById
        // searches this content view.
        setContentView(R.layout.activity_main);

        //初始化
        TZGamePlatform.getInstance().onCreate(this, savedInstanceState);

        // No extension map is passed. The anonymous listener below is the only way init, login,
        // logout, pay and exit results reach this screen.
        TZGamePlatform.getInstance().init(this, null, new TZGameGlobalListener() {
            @Override
            public void onInitResult(int code, String msg) {
                if (code == 1) {
                    // Each init result overwrites the flag, so a later failure closes the login
                    // and pay buttons again.
                    isInitSuccess = true;
                } else {
                    isInitSuccess = false;
                }
            }

            @Override
            public void onLoginResult(int code, String msg) {
                if (code == 1) {
                    //登录成功
                    LogUtils.d("onLoginResult msg:" + msg);
                    Toast.makeText(MainActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
                    try {
                        // msg must be JSON text. A parse failure is rethrown unchecked instead of
                        // being shown to the user.
                        JSONObject jsonObject = new JSONObject(msg);
                        userId = jsonObject.optLong("user_id");
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                }
            }

            @Override
            public void onLogOut() {
                //切换账号
                TZGamePlatform.getInstance().login(MainActivity.this);
            }

            @Override
            public void onPayResult(int code, String msg) {

            }

            @Override
            public void doExitGame() {
                //程序退出
                LogUtils.d("MainActivity doExitGame");

            }
        });


        initView();
    }

    private void initView() {
        btnLogin = findViewById(R.id.btn_login);
        btnPay = findViewById(R.id.btn_pay);
        createRoleBtn = findViewById(R.id.create_role_btn);
        roleGradeUpBtn = findViewById(R.id.role_upgrade_btn);
        btnLogOut = findViewById(R.id.btn_log_out);
        pay_edt = findViewById(R.id.edit_text);
        btnCfg = findViewById(R.id.btn_cfg);
        btnkf = findViewById(R.id.btn_kfsd);

        btnLogin.setOnClickListener(this);
        btnLogOut.setOnClickListener(this);
        btnPay.setOnClickListener(this);
        createRoleBtn.setOnClickListener(this);
        roleGradeUpBtn.setOnClickListener(this);
        btnCfg.setOnClickListener(this);
        btnkf.setOnClickListener(this);

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Applies the immersive flags again whenever the window regains focus, because the system
        // can clear them while focus is elsewhere.
        hideNavigationBarStatusBar(hasFocus);

    }

    public void hideNavigationBarStatusBar(boolean hasFocus) {

        // Nothing changes when focus is lost; the flags are set only when focus comes back.
        if (hasFocus) {
            /**
             * SYSTEM_UI_FLAG_HIDE_NAVIGATION：隐藏虚拟按键
             * SYSTEM_UI_FLAG_FULLSCREEN：全屏显示，状态栏被隐藏
             * SYSTEM_UI_FLAG_IMMERSIVE_STICKY：沉浸模式，滑动出可出现虚拟按键
             */
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each lifecycle hook calls the superclass first and then forwards the same event to the
        // platform.
        TZGamePlatform.getInstance().onStart(this);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        TZGamePlatform.getInstance().onRestart(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        TZGamePlatform.getInstance().onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        TZGamePlatform.getInstance().onPause(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        TZGamePlatform.getInstance().onStop(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        TZGamePlatform.getInstance().onDestroy(this);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        TZGamePlatform.getInstance().onNewIntent(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        TZGamePlatform.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        TZGamePlatform.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back either opens the platform's exit dialog when it has one, or opens a local
        // confirmation whose positive button finishes this activity. Other keys get no handling
        // here, and every path returns false.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            //如果有退出游戏弹窗就用游戏退出弹窗
            if (TZGamePlatform.getInstance().hasExitGameDialog()) {
                TZGamePlatform.getInstance().showExitGameDialog(MainActivity.this);
                return false;
            } else {
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("提示")
                        .setMessage("是否退出游戏？")
                        .setNegativeButton("取消",
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })

                        .setPositiveButton("确定",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        MainActivity.this.finish();
                                    }
                                }).create().show();
            }
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        // Buttons are told apart by identity against the fields set in initView. A view that
        // matches none of them does nothing.
        if (v == btnLogin) {
            if (!isInitSuccess) {
                Toast.makeText(this, "初始化失败", Toast.LENGTH_SHORT).show();
                return;
            }
            TZGamePlatform.getInstance().login(this);
        } else if (v == btnLogOut) {
            TZGamePlatform.getInstance().logout(this);
        } else if (v == createRoleBtn) {
            // Sample role data. server_id and game_money are Integers, role_level and vip_level
            // are Strings and the times are Longs, so the receiver must accept mixed value types.
            // uid is whatever login stored, which is 0 before login.
            Map<String, Object> params = new HashMap<>();
            params.put("uid", userId);
            params.put("server_id", 310);
            params.put("server_name", "测试服1");
            params.put("role_id", "1225883");
            params.put("role_name ", "一台芳辉");
            params.put("role_level", "3");
            params.put("party_name", "");
            params.put("game_name", "");
            params.put("role_type", "战士");
            params.put("vip_level", "13");
            params.put("game_money", 999);
            params.put("create_role_time", 1616136064L); //秒
            params.put("level_up_role_time", 1616136064L);
            params.put("has_gold", "3000");
            TZGamePlatform.getInstance().createRole(params);
        } else if (v == roleGradeUpBtn) {
            // The same sample map as for role creation, sent as a level-up.
            Map<String, Object> params = new HashMap<>();
            params.put("uid", userId);
            params.put("server_id", 310);
            params.put("server_name", "测试服1");
            params.put("role_id", "1225883");
            params.put("role_name ", "一台芳辉");
            params.put("role_level", "3");
            params.put("party_name", "");
            params.put("game_name", "");
            params.put("role_type", "战士");
            params.put("vip_level", "13");
            params.put("game_money", 999);
            params.put("create_role_time", 1616136064L);
            params.put("level_up_role_time", 1616136064L);
            params.put("has_gold", "3000");
            TZGamePlatform.getInstance().roleUpGrade(params);
        } else if (v == btnPay) {
            if (!isInitSuccess) {
                Toast.makeText(this, "初始化失败", Toast.LENGTH_SHORT).show();
                return;
            }
            // Text that is not an integer, including empty text, shows a toast and sends nothing.
            // The parsed amount is used as entered, with no range check.
            int price;
            try {
                price = Integer.parseInt(pay_edt.getText().toString());
            } catch (NumberFormatException e) {
                Toast.makeText(this, "请输入正确的金额", Toast.LENGTH_SHORT).show();
                return;
            }
            // The current time in milliseconds serves as the order id, so two orders placed in the
            // same millisecond would get the same id.
            long order_id = System.currentTimeMillis();
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("open_id", userId);
                jsonObject.put("order_id", order_id);
                jsonObject.put("price", price);
                jsonObject.put("goods_id", 52);
                jsonObject.put("goods_desc", "买电池送空调");
                jsonObject.put("goods_name", "8号电池");
                jsonObject.put("buy_num", 1);
                jsonObject.put("level", 123);
                jsonObject.put("role_id", "19283");
                jsonObject.put("role_name", "测试一枝花");
                jsonObject.put("server_id", 34435);
                jsonObject.put("server_name", "test");
                jsonObject.put("fv", 1000);
                jsonObject.put("onlineSecond", 1827838);
                jsonObject.put("vip", 0);

                // The string lists buy_num, goods_id, open_id, order_id, price, role_id and
                // server_id as key=value pairs joined by "&" in alphabetical key order. A fixed
                // string follows the server_id value directly, with no "&" between them. Its
                // numbers repeat the JSON values above, so changing one without the other makes
                // the sign describe a different order.
                String sign_str = "buy_num=" + 1 + "&goods_id=52&open_id=" + userId + "&order_id=" + order_id + "&price=" + price + "&role_id=19283&server_id=" + 34435 + "YOUR_APP_SECRET";
                MessageDigest md5 = MessageDigest.getInstance("MD5");
                // getBytes uses the default charset, which is UTF-8 on Android. The 16-byte MD5
                // digest becomes a 32-character lowercase hex string.
                byte[] sign = md5.digest(sign_str.getBytes());
                String sign_hex = toHexString(sign);
                jsonObject.put("sign", sign_hex);
                Log.i("DemoPlatform", "支付签名结果：" + sign_hex);

                TZGamePlatform.getInstance().pay(this, jsonObject.toString());

            } catch (JSONException | NoSuchAlgorithmException e) {

            }
        } else if (v == btnCfg) {
            // Sends an event request as raw JSON text, where sdk_action names the action and
            // sdk_params holds its target.
            TZGamePlatform.getInstance().tzEvent("{\"sdk_action\": \"openWJX\",\"sdk_params\": {\"target_id\": 562469720534473972,\"target_type\": 1,\"target_args\":\"\" }}");
        } else if (v == btnkf) {
            // The same event format as above, built with newlines and tabs. The whitespace does
            // not change the JSON it parses to.
            TZGamePlatform.getInstance().tzEvent("{\n" +
                    "\t\"sdk_action\": \"openKeFu\",\n" +
                    "\t\"sdk_params\": {\n" +
                    "\t\t\"target_id\": 2,\n" +
                    "\t\t\"target_type\": 2,\n" +
                    "\t\t\"target_args\": \"\"\n" +
                    "\t}\n" +
                    "}");
        }
    }

    /**
     * 用于从assets文件拷贝文件
     *
     * @param assetsName
     * @param path
     */
    private void copyFileFromAssets(String assetsName, String path) {
        try {
            InputStream inputStream = this.getAssets().open(assetsName);
            File file = new File(path);
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            byte[] buffer = new byte[1024];
            int count = 0;
            while (0 < (count = inputStream.read(buffer))) {
                fileOutputStream.write(buffer, 0, count);
            }
            inputStream.close();
            fileOutputStream.close();
        } catch (IOException ioException) {
            ioException.printStackTrace();
        }
    }

    /**
     * Turns each byte into two lowercase hex digits. Masking with 0xFF turns a negative byte such
     * as -1 into 255, which gives "ff". A value below 16, such as 10, gets a leading zero and
     * gives "0a". An empty array gives an empty string.
     */
    private static String toHexString(byte[] b) {

        // byte to hex string
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < b.length; i++) {

            if (Integer.toHexString(0xFF & b[i]).length() == 1) {
                sb.append("0").append(Integer.toHexString(0xFF & b[i]));
            } else {

                sb.append(Integer.toHexString(0xFF & b[i]));
            }

        }

        return sb.toString();

    }

}
