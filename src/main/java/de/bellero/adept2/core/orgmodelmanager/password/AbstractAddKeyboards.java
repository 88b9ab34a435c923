/*
 * Lets a subclass name keyboard layout text resources, each wrapped in a zxcvbn
 * SlantedKeyboardLoader that reads "<name>.txt" relative to that subclass. loadAllKeyboards finds
 * one fixed subclass by its class name, creates it through its public no-argument constructor and
 * loads each of its keyboards. The result is cached unmodifiable in a static field and returned to
 * every later caller. Reflection failures reach callers as IOException.
 */
package de.bellero.adept2.core.orgmodelmanager.password;

import com.nulabinc.zxcvbn.io.Resource;
import com.nulabinc.zxcvbn.matchers.Keyboard;
import com.nulabinc.zxcvbn.matchers.KeyboardLoader;
import com.nulabinc.zxcvbn.matchers.SlantedKeyboardLoader;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class AbstractAddKeyboards {

	private static final String LOADER_CLASS = "de.bellero.adept2.core.orgmodelmanager.password.keyboards.AdditionalKeyboards";
	public static final String RES_FILE_SUFFIX = ".txt";

	/**
	 * Stays null until a loadAllKeyboards call succeeds; read and written only under the class
	 * lock.
	 */
	private static List<Keyboard> LOADED_KEYBOARDS;						// will be set in method below
	protected final List<KeyboardLoader> defaultKeybLoaders;

	protected AbstractAddKeyboards(String... keybFileNames) {
		// A null or empty name array yields an empty loader list, so loadAllKeyboards then caches
		// an empty list.
		if (keybFileNames != null && keybFileNames.length > 0) {

			List<KeyboardLoader> keybLoaders = new ArrayList<>(keybFileNames.length);

			for (String keybFileName : keybFileNames)
				keybLoaders.add(new SlantedKeyboardLoader(keybFileName, getTextFileResource(keybFileName)));

			defaultKeybLoaders = Collections.unmodifiableList(keybLoaders);
		}
		else {
			defaultKeybLoaders = Collections.emptyList();
		}
	}

	protected Resource getTextFileResource(String resName) {
		// getClass() is the runtime subclass, so "qwerty" resolves to "qwerty.txt" in that
		// subclass's package.
		return new ZxcvbnResource(getClass(), resName + RES_FILE_SUFFIX);
	}

	public List<KeyboardLoader> getKeyboards() {
		return defaultKeybLoaders;
	}

	public static List<Keyboard> loadAllKeyboards() throws IOException {

		// The class lock makes concurrent first callers wait, so the keyboards are loaded only
		// once.
		synchronized (AbstractAddKeyboards.class) {
			if (LOADED_KEYBOARDS == null) {

				try {
					@SuppressWarnings("unchecked")
					Class<AbstractAddKeyboards> clazz = (Class<AbstractAddKeyboards>) Class.forName(LOADER_CLASS);
					AbstractAddKeyboards ad = clazz.getConstructor().newInstance();

					List<KeyboardLoader> kbLoaders = ad.getKeyboards();
					List<Keyboard> keybs = new ArrayList<>(kbLoaders.size());

					for (KeyboardLoader kbLoader : kbLoaders)
						keybs.add(kbLoader.load());

					// An IOException from a loader's load is not caught here, so LOADED_KEYBOARDS
					// stays null and the next call retries.
					LOADED_KEYBOARDS = Collections.unmodifiableList(keybs);
				}
				catch (InstantiationException |
						IllegalAccessException |
						IllegalArgumentException |
						InvocationTargetException |
						NoSuchMethodException |
						SecurityException |
						ClassNotFoundException e) {
					String msg = String.format("Failed to instantiate loader class '%1$s'.", LOADER_CLASS);
					throw new IOException(msg, e);
				}
			}
		}

		return LOADED_KEYBOARDS;
	}
}
