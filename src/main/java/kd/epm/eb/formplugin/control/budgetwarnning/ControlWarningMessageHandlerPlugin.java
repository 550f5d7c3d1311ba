/*
 * Builds early-warning messages that open the budget control warning layout form. Both the single
 * and the merged builders reduce their records to distinct ids, which getMessage joins with commas
 * into a mobile share-open URL and a desktop content URL. getYZJMessagePublicNumber picks the
 * public number matching a configured value, which is read from LogSignHelper and defaults to
 * "systempubacc".
 */
package kd.epm.eb.formplugin.control.budgetwarnning;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.earlywarn.EarlyWarnContext;
import kd.bos.entity.earlywarn.warn.EarlyWarnMessageInfo;
import kd.bos.entity.earlywarn.warn.YzjPublicNumberInfo;
import kd.bos.entity.earlywarn.warn.plugin.IEarlyWarnMessageHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.url.UrlService;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.LogSignHelper;
import kd.epm.eb.common.utils.StringUtils;

public class ControlWarningMessageHandlerPlugin implements IEarlyWarnMessageHandler {


    private static final Log log = LogFactory.getLog(ControlWarningMessageHandlerPlugin.class);

    @Override
    public EarlyWarnMessageInfo singleMessageBuilder(DynamicObject dynamicObject, EarlyWarnContext earlyWarnContext) {
        // A null record yields message info with no URLs set.
        if (dynamicObject == null) {
            return new EarlyWarnMessageInfo();
        }
        return getMessage(new DynamicObject[] {dynamicObject});
    }

    @Override
    public EarlyWarnMessageInfo mergeMessageBuilder(EarlyWarnContext earlyWarnContext) {
        // With no warn data the merged message carries no URLs.
        if (earlyWarnContext.getWarnDataList() == null || earlyWarnContext.getWarnDataList().isEmpty()) {
            return new EarlyWarnMessageInfo();
        }
        return getMessage(earlyWarnContext.getWarnDataList().toArray(new DynamicObject[0]));
    }
    
    
    public EarlyWarnMessageInfo getMessage(DynamicObject[] objects) {
        EarlyWarnMessageInfo msg = new EarlyWarnMessageInfo();
        if (objects == null || objects.length == 0) {
            return msg;
        }
        // Collecting into a set removes duplicate ids, so records with ids 7, 7 and 3 give two
        // ids, joined in no guaranteed order.
        Set<Long> ids = Arrays.stream(objects).map((o) -> o.getLong("id")).collect(Collectors.toSet());
        String idsKey = StringUtils.join(ids, ",");

        String domainUrl = UrlService.getDomainContextUrl();
        // A slash is appended when missing, so the "integration/..." path joins onto the domain
        // correctly.
        if (!domainUrl.endsWith("/")) {
            domainUrl += "/";
        }
        // The account id comes from the current request context.
        String accountId = RequestContext.get().getAccountId();
        String mobUrl =
                domainUrl + "integration/yzjShareOpen.do?accountId=" + accountId;
        mobUrl += "&appId=bgc&mb_formId=bgc_warning_layout_mb&" +
                        "warningid" + "=" + idsKey;

        msg.setMobContentUrl(mobUrl);
        // The desktop URL is a bare query string without the domain, unlike the mobile one.
        msg.setContentUrl("appId=bgc&formId=bgc_warning_layout&warningid="+ idsKey);
        
        return msg;
        
    }

    @Override
    public YzjPublicNumberInfo getYZJMessagePublicNumber(List<YzjPublicNumberInfo> publicNumberInfos) {
        // A null list and a list without any match both return null.
        if (publicNumberInfos == null) {
            return null;
        }
        String yzjPubNumber = getYZJPubNumber();
        for (YzjPublicNumberInfo publicNumberInfo : publicNumberInfos) {
          // The first entry whose pub number equals the configured one wins.
          if (publicNumberInfo.getPubNumber().equals(yzjPubNumber)){
              return publicNumberInfo;
          }
        }
        return null;
    }

    protected String getYZJPubNumber() {
        String yzjPubNumber = "systempubacc";
        try {
            // Only the first element of the configured group is used; with several entries, set
            // iteration decides which one that is.
            Set<String> percent = LogSignHelper.getLogSignByGropNum("ControlWaringYZJPubNumber");
            log.info("budget-control-warning-log : ControlWarningMessageHandlerPlugin-ControlWaringYZJPubNumber" + JSONUtils.toString(percent));
            if (percent != null && !percent.isEmpty()) {
                yzjPubNumber = percent.iterator().next();
            }
        } catch (Throwable ex) {
            // Any failure while reading the configuration is logged, and the default is kept.
            log.info("budget-control-warning-log : ControlWarningMessageHandlerPlugin-ControlWaringYZJPubNumber" + ex);
        }
        // A blank configured value falls back to the default.
        if (StringUtils.isEmpty(yzjPubNumber)) {
            yzjPubNumber = "systempubacc";
        }
        return yzjPubNumber;
    }
}
