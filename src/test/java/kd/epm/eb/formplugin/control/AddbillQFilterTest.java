package kd.epm.eb.formplugin.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.HostLog;
import kd.bos.orm.store.EntityStore;

class AddbillQFilterTest {

    @BeforeEach
    void reset() {
        EntityStore.clear();
        HostLog.clear();
    }

    @Test
    void fieldPickedLevelByLevelIsReturnedAsExpression() {
        assertEquals(0, open("set:combofield1=dept", "set:combofield2=number", "click:confirm"));
        List<String> lines = HostLog.lines();
        assertTrue(lines.contains("[combo] combofield1 items [amount=amount, billno=billno, dept=dept, id=id]"), lines.toString());
        assertTrue(lines.contains("[combo] combofield2 items [id=id, number=number, name=name]"));
        assertTrue(lines.contains("[return] {expression=model.dept.number, subject=Expense bill.dept.number}"));
    }

    @Test
    void pickStoppingAboveALeafIsRefused() {
        assertEquals(1, open("set:combofield1=dept", "click:confirm"));
        List<String> lines = HostLog.lines();
        assertEquals("[exception] kd.bos.exception.KDBizException: 属性表达式需要选到叶子节点，请往下选择。", lines.get(lines.size() - 1));
    }

    private static int open(String... steps) {
        String[] args = {"--data", "src/test/resources/control/billfields.json", "form", "eb_addbillqfilter",
                AddbillQFilter.class.getName(), "param:entityNumber=er_bill!!Expense bill", "control:combofield0=ComboEdit",
                "control:combofield1=ComboEdit", "control:combofield2=ComboEdit", "control:combofield3=ComboEdit"};
        String[] all = new String[args.length + steps.length];
        System.arraycopy(args, 0, all, 0, args.length);
        System.arraycopy(steps, 0, all, args.length, steps.length);
        return Host.run(all);
    }
}
