/*
 * Answers the system-level requests forwarded by ExcelApiService: the current user's details for a
 * model, a license check, version strings and a permission map. The methods keep no state between
 * calls and read user, license or version data from platform helpers each time.
 */
package kd.epm.eb.formplugin.excel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.portal.service.VersionService;
import kd.bos.portal.service.bo.Version;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelUserInfoEntity;

public class ExcelSystem {

    public ExcelUserInfoEntity getUserInfo(long modelId) {
        long userId =  UserUtils.getUserId();
        List<Long> userIds = new ArrayList<>(1);
        userIds.add(userId);
        List<Map<String, Object>> userInfoList = UserServiceHelper.get(userIds);
        // Root permission is checked for the same current user against the given model, and the
        // flag is stored on the result.
        boolean adminUserBol = ModelServiceHelper.isUserHasRootPermByModel(UserUtils.getUserId(), modelId);
        // A null or empty lookup gives null instead of an entity.
        if (userInfoList != null && userInfoList.size() > 0) {
            Map<String, Object> userinfo = userInfoList.get(0);
            ExcelUserInfoEntity user = new ExcelUserInfoEntity();
            user.setId(userId);
            user.setAdmin(adminUserBol);
            // String.valueOf turns a missing field into the text "null" rather than leaving it
            // null.
            user.setNumber(String.valueOf(userinfo.get("number")));
            user.setName(String.valueOf(userinfo.get("name")));
            user.setUsername(String.valueOf(userinfo.get("username")));
            user.setGender(String.valueOf(userinfo.get("gender")));
            user.setPhone(String.valueOf(userinfo.get("phone")));
            user.setEmail(String.valueOf(userinfo.get("email")));
            user.setAvatar(String.valueOf(userinfo.get("picturefield")));
            return user;
        }
       return null;
    }

    public LicenseCheckResult checkLicense() {
        Long groupId = 401L;
        String appId = "2/FPWJAAAGX=";
        String bgmAppId = "/Y7WRJVSYD+N";
        Long userId =  UserUtils.getUserId();

        // Starts as granted, so for a major version below 4 no check runs; for example "3.9"
        // splits to 3 and keeps this result.
        LicenseCheckResult result = new LicenseCheckResult(true, "");
        String licenseVersion = LicenseServiceHelper.getProductVersion();
        // Only the part before the first dot is parsed, so "4.0.1" gives 4; a non-numeric prefix
        // makes parseInt throw NumberFormatException.
        if (Integer.parseInt(licenseVersion.split("\\.")[0]) >= 4) {
            // The checks run in sequence: group membership, then the first module, then the
            // second, and the first failure is the result returned.
            result = LicenseServiceHelper.checkUserInGroup(userId, groupId);
            if (result.getHasLicense()) {
                result = LicenseServiceHelper.checkLicenseModules(appId);
                if (result.getHasLicense()) {
                    result = LicenseServiceHelper.checkLicenseModules(bgmAppId);
                }
            }
        }
        return result;
    }


    public String getVersion() {
        List<Version> versions = VersionService.getVersionInfos();
        Iterator versionIter = versions.iterator();
        // Kept when no product matches; when several match, the last one in the list wins.
        String versionNum = "0.0.000.0";
        while (versionIter.hasNext()) {
            Version version = (Version) versionIter.next();
            if (version.getProductNumber().startsWith("constellation_")) {
                versionNum = version.getVersion();
            }
        }
        return versionNum;
    }


 /**
  * 获取服务端和客户端插件版本号信息
  *
  * @return map
  */
    public Map<String, String> getEpmServerVersion(){
        Map<String, String> map = new HashMap<>(16);
        // Fixed values, not read from any installed package.
        map.put("EpmServerVersion", "1.3.1");
        map.put("EpmClientVersion", "1.6.1");

        return map;
    }

    /**
     * 根据客户端版本号添加EPM客户端插件安装包信息
     *
     * @return DynamicObject
     */
    public DynamicObject getEpmClientPackageInfoByVersion(Map<String, Object> param){
       return null;
    }

    public Map<String, Integer> getEPMPermMap(Map<String, Object> param){
        Map<String, Integer> result = new HashMap<>(4);
        String appId;
        if(param.containsKey("appId")){
            appId = param.get("appId").toString();
        }else{
            appId ="bgm";
        }
        // The permItems list must be present, since forEach is called on it without a null check.
        List<String> permItems = (List<String>) param.get("permItems");
        permItems.forEach(item ->{
            if(StringUtils.isNotEmpty(item)){
                result.put(item, 1);
            }
        });
        return result;
    }

}
