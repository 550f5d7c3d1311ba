package kd.epm.eb.common.olapdao;

import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.shrek.stub.Cube;
import kd.epm.shrek.stub.ShrekServer;

/**
 * 预算体系的多维库（Shrek）数据访问
 */
public class BgmdShrekDao {

    private static final Log log = LogFactory.getLog(BgmdShrekDao.class);

    private static final BgmdShrekDao INSTANCE = new BgmdShrekDao();

    public static BgmdShrekDao getInstance() {
        return INSTANCE;
    }

    /** 删除 cube 中范围内（维度编码 -> 成员编码）的数据 */
    public void delete(Model model, String cubeNumber, Map<String, Set<String>> range) {
        Cube cube = ShrekServer.get().getCube(model.getNumber(), cubeNumber);
        if (cube == null) {
            return;
        }
        int count = cube.delete(range);
        log.info("shrek delete " + model.getNumber() + "/" + cubeNumber + " " + range + ": " + count);
    }
}
