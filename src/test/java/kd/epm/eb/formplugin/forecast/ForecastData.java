package kd.epm.eb.formplugin.forecast;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import kd.bos.host.HostLog;
import kd.bos.orm.store.EntityStore;
import kd.epm.eb.common.cache.ModelCacheContext;

/** The forecast tests' model, cube and GPT action parameters, loaded once for several Host runs. */
public final class ForecastData {

    private ForecastData() {
    }

    public static void load() {
        EntityStore.clear();
        HostLog.clear();
        ModelCacheContext.remove();
        try {
            EntityStore.load(new String(Files.readAllBytes(Paths.get("src/test/resources/forecast/gpt.json")),
                    StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
