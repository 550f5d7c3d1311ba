package kd.epm.eb.formplugin.dimension.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.host.Host;
import kd.bos.host.HostLog;
import kd.bos.orm.store.EntityStore;

class AddAnalyzeViewPluginTest {

    @BeforeEach
    void reset() {
        EntityStore.clear();
        HostLog.clear();
    }

    private static TreeNode node(String parent, String number, String name) {
        TreeNode node = new TreeNode(parent, number, name);
        Map<String, String> data = new HashMap<>();
        data.put("number", number);
        data.put("name", name);
        node.setData(data);
        return node;
    }

    private static void add(String number, String... options) throws IOException {
        TreeNode root = node(null, "Product", "Product");
        root.addChild(node("Product", "G1", "Group 1"));
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(zipped))) {
            out.writeObject(root);
        }
        List<String> args = new ArrayList<>(Arrays.asList("--data", "src/test/resources/dimensions/model.json", "form",
            "eb_addanalyzeview", AddAnalyzeViewPlugin.class.getName(), "param:model=1", "param:dimension=Product",
            "control:name=TextEdit", "param:rightTree=" + SerializationUtils.serializeToBase64(root),
            "param:cacheTree=" + Base64.getEncoder().encodeToString(zipped.toByteArray())));
        args.addAll(Arrays.asList(options));
        args.addAll(Arrays.asList("set:number=" + number, "set:name=Group 2", "item:btn_confirm"));
        assertEquals(0, Host.run(args.toArray(new String[0])));
    }

    @Test
    void newAnalysisMemberIsReturnedToTheViewTree() throws IOException {
        add("G2");
        assertTrue(HostLog.lines().contains("[value] parent = Product"));
        assertTrue(HostLog.lines().stream().anyMatch(l -> l.startsWith("[return] {") && l.contains("number=G2")
            && l.contains("name=Group 2") && l.contains("status=ADDNEW")));
    }

    @Test
    void aNumberAlreadyInTheViewIsRefused() throws IOException {
        add("G1");
        assertTrue(HostLog.lines().contains("[tip] 已存在相同编码。"));
    }

    @Test
    void aCopyWithANumberAlreadyInTheViewIsRefused() throws IOException {
        add("G1", "status:EDIT", "param:isFromCopy=true");
        assertTrue(HostLog.lines().contains("[tip] 已存在相同编码。"), HostLog.lines().toString());
        assertTrue(HostLog.lines().stream().noneMatch(l -> l.startsWith("[return]")), HostLog.lines().toString());
    }
}
