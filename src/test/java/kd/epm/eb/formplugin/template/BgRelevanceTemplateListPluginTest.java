package kd.epm.eb.formplugin.template;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.host.Host;

class BgRelevanceTemplateListPluginTest {

    /** The model's templates are listed, the given one selected; a catalog narrows the list; a clicked row is added. */
    @Test
    void relatedTemplatesChosenFromTheCatalogTree() {
        assertEquals(0, TemplateHost.run("eb_relevancetemplate", BgRelevanceTemplateListPlugin.class,
                "control:entryentity=EntryGrid", "control:templatecatalogtree=TreeView", "control:rightselect=F7SelectedList",
                "param:KEY_MODEL_ID=1", "param:KEY_DATASET_ID=70", "param:templates=" + JSON.toJSONString("[502]"),
                "node:templatecatalogtree=41", "row:entryentity=0", "click:btnok"));
        assertArrayEquals(new Object[] {501L, 502L}, (Object[]) Host.lastView().getReturnData());
    }
}
