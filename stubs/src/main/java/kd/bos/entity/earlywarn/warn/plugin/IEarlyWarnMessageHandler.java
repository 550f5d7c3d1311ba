// Stand-in for the Cosmic platform's kd.bos.entity.earlywarn.warn.plugin.IEarlyWarnMessageHandler: builds the messages
// of an early warning (one per row, or one for all rows) and picks the messenger account to send them from.
package kd.bos.entity.earlywarn.warn.plugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.earlywarn.EarlyWarnContext;
import kd.bos.entity.earlywarn.warn.EarlyWarnMessageInfo;
import kd.bos.entity.earlywarn.warn.YzjPublicNumberInfo;

public interface IEarlyWarnMessageHandler {

    EarlyWarnMessageInfo singleMessageBuilder(DynamicObject row, EarlyWarnContext context);

    EarlyWarnMessageInfo mergeMessageBuilder(EarlyWarnContext context);

    YzjPublicNumberInfo getYZJMessagePublicNumber(List<YzjPublicNumberInfo> publicNumberInfos);
}
