/*
 * Forwards game events to WebApi and ignores every response. reportAccount and reportSession pass
 * the action string straight to a WebApi request. The three role methods build the same JSON
 * object (user id from SdkConfig, server, role and creation time) and differ only in which WebApi
 * method sends it.
 */
package account;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

import app.common.SdkConfig;
import app.common.UiUtil;
import app.util.WebApi;
import app.callback.ResultCallback2;

/**
 * 游戏数据上报管理。包括会话session，账号上报，角色信息上报
 */
public class GameReporter {
    /**
     * Shared instance, created lazily by getInstance.
     */
    public static GameReporter instance;

    public static GameReporter getInstance() {
        if (instance == null) {
            instance = new GameReporter();
        }
        return instance;
    }

    /**
     * 账号信息上报
     */
    public void reportAccount(Activity activity, String action) {
        // The phone-bind popup request carries the account action; its reply is ignored here.
        WebApi.getInstance().requestPhoneBindPopup(activity, action,new ResultCallback2() {
            @Override
            public void result(String jsonStr) {
            }
        });
    }

    /**
     * 会话登录上报
     */
    public void reportSession(Activity activity, final String action) {
        // Session report; its reply is ignored.
        WebApi.getInstance().requestQuickVerification(activity, action, new ResultCallback2() {
            @Override
            public void result(String jsonStr) {
            }
        });
    }

    /**
     * 创建角色上报
     */
    public void reportRoleCreate(Activity activity, String roleId, String roleName, String roleLevel, String zoneId, String zoneName, String roleCTime) {
        try {
            JSONObject roleInfo = new JSONObject();
            // Reads SdkConfig's static instance field directly instead of calling getInstance.
            roleInfo.put("user_id", SdkConfig.instance.userId);
            roleInfo.put("server_id",zoneId);
            roleInfo.put("server_name",zoneName);

            roleInfo.put("role_id", roleId);
            roleInfo.put("role_name", roleName);
            roleInfo.put("role_level", roleLevel);

            // roleCTime is in seconds and is multiplied to milliseconds, e.g. "60" becomes 60000.
            // A null pattern is passed to formatTime. A non-numeric roleCTime throws
            // NumberFormatException, which the JSONException catch does not handle.
            roleInfo.put("create_time", UiUtil.formatTime(Long.parseLong(roleCTime) * 1000, null));

            // Sent through the create-role endpoint; the reply is discarded.
            WebApi.getInstance().reportCreateRole(activity, roleInfo, new ResultCallback2() {
                @Override
                public void result(String jsonStr) {
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 角色升级上报
     */
    public void reportRoleUpgrade(Activity activity, String roleId, String roleName, String roleLevel, String zoneId, String zoneName, String roleCTime) {
        try {
            JSONObject roleInfo = new JSONObject();
            roleInfo.put("user_id", SdkConfig.instance.userId);
            roleInfo.put("server_id",zoneId);
            roleInfo.put("server_name",zoneName);

            roleInfo.put("role_id", roleId);
            roleInfo.put("role_name", roleName);
            roleInfo.put("role_level", roleLevel);

            // Same seconds-to-milliseconds conversion and NumberFormatException case as in
            // reportRoleCreate.
            roleInfo.put("create_time", UiUtil.formatTime(Long.parseLong(roleCTime) * 1000, null));

            // Same payload as reportRoleCreate, sent through the level upload endpoint.
            WebApi.getInstance().uploadRoleLevel(activity, roleInfo, new ResultCallback2() {
                @Override
                public void result(String jsonStr) {
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 角色登录上报
     */
    public void reportRoleLogin(Activity activity, String roleId, String roleName, String roleLevel, String zoneId, String zoneName, String roleCTime) {
        try {
            JSONObject roleInfo = new JSONObject();
            roleInfo.put("user_id", SdkConfig.instance.userId);
            roleInfo.put("server_id",zoneId);
            roleInfo.put("server_name",zoneName);

            roleInfo.put("role_id", roleId);
            roleInfo.put("role_name", roleName);
            roleInfo.put("role_level", roleLevel);

            roleInfo.put("create_time", UiUtil.formatTime(Long.parseLong(roleCTime) * 1000, null));

            // Same payload again, sent as a role login report.
            WebApi.getInstance().reportLogin(activity, roleInfo, new ResultCallback2() {
                @Override
                public void result(String jsonStr) {
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
