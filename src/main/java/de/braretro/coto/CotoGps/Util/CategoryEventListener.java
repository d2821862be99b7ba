package de.braretro.coto.CotoGps.Util;

import java.awt.event.ActionEvent;
import java.util.EventListener;

/** A listener for category change events. */
public interface CategoryEventListener extends EventListener {
		public void categoryChanged(ActionEvent ae);
}
