package kd.epm.eb.formplugin.applybill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.host.Host;
import kd.bos.host.HostLog;
import kd.bos.orm.store.EntityStore;
import kd.epm.eb.business.rejectbill.entity.RejectUserDto;

class ApplyBillListsTest {

    private static final String DATA = "src/test/resources/bills/applybills.json";

    @BeforeEach
    void reset() {
        EntityStore.clear();
        HostLog.clear();
    }

    /** The user's reject bills of the model; a reject bill opens with its type's caption, another type is refused. */
    @Test
    void rejectBillListOpensRejectBills() {
        assertEquals(1, Host.run("--data", DATA, "list", "eb_bgapplybill:eb_rejectbilllist",
                RejectBillListPlugin.class.getName(), "set:model=@epm_model:1", "link:billnumber=0", "link:billnumber=1"));
        assertTrue(HostLog.lines().contains("[list] eb_bgapplybill 2 rows"));
        assertTrue(HostLog.lines().contains("[form] eb_bgapplybill \"申报驳回\" MainNewTabPage EDIT pk=41 params={pkId=41, "
                + "schemeId=31, orgId=101, modelId=1, bill_type=5, billnumber=RJ-001}"), HostLog.lines().toString());
        assertTrue(HostLog.lines().contains("[exception] kd.bos.exception.KDBizException: 此驳回单类型为：9 不是申报驳回单也不是汇总驳回单。"));
    }

    private static RejectUserDto user(String billNo, long userId, String node, long time) {
        RejectUserDto dto = new RejectUserDto();
        dto.setBillNo(billNo);
        dto.setUserId(userId);
        dto.setApproveOrg("East Co");
        dto.setApproveNodeName(node);
        dto.setApproveDate(new Date(time));
        return dto;
    }

    /** The approvers are listed bill by bill in approval order; the one picked goes back; none picked is refused. */
    @Test
    void rejectUserPickedAndReturned() {
        List<RejectUserDto> users = new ArrayList<>(Arrays.asList(user("AB-2", 2L, "Check", 3000L),
                user("AB-1", 1L, "Review", 2000L), user("AB-1", 2L, "Submit", 1000L)));
        String[] open = {"--data", DATA, "form", "eb_rejectuserselect", RejectUserSelectListPlugin.class.getName(),
                "param:rejectUser=\"" + SerializationUtils.serializeToBase64(users) + "\"", "control:entryentity=EntryGrid",
                "control:entryentity.bosuser=BasedataEdit:bos_user"};
        List<String> args = new ArrayList<>(Arrays.asList(open));
        args.add("op:btnok");
        assertEquals(1, Host.run(args.toArray(new String[0])));
        assertTrue(HostLog.lines().contains("[exception] kd.bos.exception.KDBizException: 请选择一条驳回调整人记录。"));
        assertTrue(HostLog.lines().contains("[value] entryentity[2].approvebillno = AB-2"), HostLog.lines().toString());
        EntityStore.clear();
        args.addAll(args.size() - 1, Arrays.asList("row:entryentity=1"));
        assertEquals(0, Host.run(args.toArray(new String[0])));
        RejectUserDto picked = (RejectUserDto) Host.lastView().getReturnData();
        assertEquals("AB-1 1 Review", picked.getBillNo() + " " + picked.getUserId() + " " + picked.getApproveNodeName());
    }

    /** Freezing a column freezes those above it; the format is saved for the user and read back on the next open. */
    @Test
    void templateFormatSaved() {
        String[] open = {"form", "eb_usertemplateformat", BgUserTemplateFormatPlugin.class.getName(), "control:entryentity=EntryGrid",
                "param:editableColumn=\"[{\\\"key\\\":\\\"c1\\\",\\\"title\\\":\\\"Amount\\\"},{\\\"key\\\":\\\"c2\\\",\\\"title\\\":\\\"Note\\\"},"
                        + "{\\\"key\\\":\\\"c3\\\",\\\"title\\\":\\\"Date\\\"}]\"", "param:templateId=61", "param:modelId=1"};
        List<String> args = new ArrayList<>(Arrays.asList("--data", DATA));
        args.addAll(Arrays.asList(open));
        args.addAll(Arrays.asList("row:entryentity=1", "set:entryentity[1].freeze=true", "set:entryentity[2].hide=true", "click:btn_ok"));
        assertEquals(0, Host.run(args.toArray(new String[0])));
        assertTrue(HostLog.lines().contains("[value] entryentity[0].freeze = true"));
        HostLog.clear();
        assertEquals(0, Host.run(open));
        assertTrue(HostLog.lines().contains("[value] entryentity[1].freeze = true"), HostLog.lines().toString());
        assertTrue(HostLog.lines().contains("[value] entryentity[2].hide = true"));
    }
}
