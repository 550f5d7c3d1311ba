/*
 * Dialog for picking one reject-adjustment user from the list passed in the `rejectUser` custom
 * parameter as a Base64-serialized list. `initData` groups the entries by bill number, orders the
 * groups by their earliest approval date and each group by approval date, then writes one grid row
 * per entry. On `btnok` the first selected row is matched back to the passed entry with the same
 * user, node name and bill number. The matched entry is returned to the parent form and the dialog
 * closes.
 */
package kd.epm.eb.formplugin.applybill;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.rejectbill.entity.RejectUserDto;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

import org.apache.commons.collections4.CollectionUtils;

public class RejectUserSelectListPlugin extends AbstractFormPlugin {

    private final static Log log = LogFactory.getLog(RejectUserSelectListPlugin.class);

    @Override
    public void afterCreateNewData(EventObject e) {
        initData();
    }

    private void initData() {
        List<RejectUserDto> rejectUsers = getRejectUser();
        if (CollectionUtils.isEmpty(rejectUsers)) {
            return;
        }
        log.info("RejectUserSelectListPlugin#initData.rejectUsers:" + SerializationUtils.toJsonString(rejectUsers));
        // Maps each bill number to the earliest approval date among its entries. Since `before` is
        // strict, the first of two equal dates is kept.
        Map<String, Date> billnoMapDate = new HashMap<>(16);

        for (RejectUserDto rejectUser : rejectUsers) {
            Date date = billnoMapDate.get(rejectUser.getBillNo());
            Date approveDate = rejectUser.getApproveDate();
            if (date != null) {
                if (approveDate.before(date)) {
                    billnoMapDate.put(rejectUser.getBillNo(), approveDate);
                }
            } else {
                billnoMapDate.put(rejectUser.getBillNo(), approveDate);
            }

        }
        Map<String, List<RejectUserDto>> group =
                rejectUsers.stream().collect(Collectors.groupingBy(s -> s.getBillNo()));
        // Example: bill A with dates 5 and 2 and bill B with date 3 give A:2 and B:3. The rows
        // then come out as A(2), A(5), B(3).
        List<Map.Entry<String, Date>> mapsort = billnoMapDate.entrySet().stream()
                .sorted(new Comparator<Map.Entry<String, Date>>() {
                            @Override
                            public int compare(Map.Entry<String, Date> o1, Map.Entry<String, Date> o2) {
                                return o1.getValue().compareTo(o2.getValue());
                            }
                        }
                ).collect(Collectors.toList());
        List<RejectUserDto> newRejectUsers = new ArrayList<>(16);
        for (Map.Entry<String, Date> stringDateEntry : mapsort) {
            String key = stringDateEntry.getKey();
            List<RejectUserDto> rejectUserDtos = group.get(key);
            // Each group is sorted in place by approval date before being appended, so rows within
            // a bill run from oldest to newest.
            rejectUserDtos.sort(new Comparator<RejectUserDto>() {
                @Override
                public int compare(RejectUserDto o1, RejectUserDto o2) {
                    return o1.getApproveDate().compareTo(o2.getApproveDate());
                }
            });
            newRejectUsers.addAll(rejectUserDtos);
        }

        int[] entryRows = getModel().batchCreateNewEntryRow("entryentity", newRejectUsers.size());
        for (int i = 0; i < newRejectUsers.size(); i++) {
            RejectUserDto rejectUser = SerializationUtils.getObjectMapper2().convertValue(newRejectUsers.get(i), RejectUserDto.class);
            getModel().setValue("bosuser", rejectUser.getUserId(), entryRows[i]);
            getModel().setValue("auditorg", rejectUser.getApproveOrg(), entryRows[i]);
            getModel().setValue("auditnode", rejectUser.getApproveNodeName(), entryRows[i]);
            // The bill number is stored in the row because `beforeDoOperation` needs it, together
            // with user and node, to find the matching entry.
            getModel().setValue("approvebillno", rejectUser.getBillNo(), entryRows[i]);
        }
    }

    /**
     * Returns an empty list when the parameter is absent. It is called from both `initData` and
     * `beforeDoOperation`, and each call deserializes the parameter anew.
     */
    private List<RejectUserDto> getRejectUser() {
        List<RejectUserDto> result = new ArrayList<>(16);
        Object rejectuser = getView().getFormShowParameter().getCustomParam("rejectUser");
        if (rejectuser == null) {
            return result;
        }
        List<RejectUserDto> rejectUser =
                (List<RejectUserDto>) SerializationUtils.deSerializeFromBase64(rejectuser.toString());
        return rejectUser;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if (StringUtils.equals(operateKey, "btnok")) {
            EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
            int[] selectRows = entryGrid.getSelectRows();
            // With no row selected the exception ends the handler, so nothing is returned to the
            // parent and the dialog stays open.
            if (selectRows == null || selectRows.length < 1) {
                throw new KDBizException(
                        ResManager.loadKDString("请选择一条驳回调整人记录。", "RejectUserSelectListPlugin_01", "epm-eb-formplugin"));
            }
            // Only the first selected row is used, even if several are selected.
            DynamicObject entryentity = getModel().getEntryRowEntity("entryentity", selectRows[0]);
            DynamicObject bosuser = entryentity.getDynamicObject("bosuser");
            String auditnode = entryentity.getString("auditnode");
            String approvebillno = entryentity.getString("approvebillno");

            long id = bosuser.getLong("id");
            List<RejectUserDto> rejectUsers = getRejectUser();
            if (CollectionUtils.isNotEmpty(rejectUsers)) {
                for (RejectUserDto rejectUser : rejectUsers) {
                    // An entry with no node name is compared as an empty string against the row's
                    // node text.
                    if(rejectUser.getApproveNodeName()==null){
                        rejectUser.setApproveNodeName("");
                    }
                    // All three values must match, and the first matching entry wins. If none
                    // matches, the handler ends without returning data or closing the dialog.
                    if (id == rejectUser.getUserId() && StringUtils.equals(auditnode,rejectUser.getApproveNodeName()) && StringUtils.equals(approvebillno, rejectUser.getBillNo())) {
                        getView().returnDataToParent(rejectUser);
                        getView().close();
                        return;
                    }
                }
            }
        }
    }
}
