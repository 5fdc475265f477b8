package com.galreria.storage;

import com.galreria.storage.db.DatabaseManager;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.class_5218;

/**
 * The mod's start, named in fabric.mod.json: opens the warehouse database under the world folder
 * when the server starts, and closes it when the server has stopped.
 */
public class RpgWarehouseStorage implements ModInitializer {
    @Override
    public void onInitialize() {
        ServerLifecycleEvents.SERVER_STARTING.register(server -> DatabaseManager.init(server.method_27050(class_5218.field_24188)));
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> DatabaseManager.close());
    }
}
