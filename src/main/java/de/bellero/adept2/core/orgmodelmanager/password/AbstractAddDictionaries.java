/*
 * Lets a subclass name dictionary text resources, each wrapped in a zxcvbn DictionaryLoader that
 * reads "<name>.txt" relative to that subclass. loadAllDictionaries finds one fixed subclass by
 * its class name, creates it through its public no-argument constructor and loads each of its
 * dictionaries. The result is cached unmodifiable in a static field and returned to every later
 * caller. Reflection failures reach callers as IOException.
 */
package de.bellero.adept2.core.orgmodelmanager.password;

import com.nulabinc.zxcvbn.io.Resource;
import com.nulabinc.zxcvbn.matchers.Dictionary;
import com.nulabinc.zxcvbn.matchers.DictionaryLoader;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class AbstractAddDictionaries {

	private static final String LOADER_CLASS = "de.bellero.adept2.core.orgmodelmanager.password.dictionaries.AdditionalDictionaries";
	public static final String RES_FILE_SUFFIX = ".txt";
	
	/**
	 * Stays null until a loadAllDictionaries call succeeds; read and written only under the class
	 * lock.
	 */
	private static List<Dictionary> LOADED_DICTS;					// will be set in method below
	protected final List<DictionaryLoader> defaultDictLoaders;

	protected AbstractAddDictionaries(String... dictFileNames) {
		// A null or empty name array yields an empty loader list, so loadAllDictionaries then
		// caches an empty list.
		if (dictFileNames != null && dictFileNames.length > 0) {

			List<DictionaryLoader> dictLoaders = new ArrayList<>(dictFileNames.length);

			for (String dictFileName : dictFileNames)
				dictLoaders.add(new DictionaryLoader(dictFileName, getTextFileResource(dictFileName)));

			defaultDictLoaders = Collections.unmodifiableList(dictLoaders);
		}
		else {
			defaultDictLoaders = Collections.emptyList();
		}
	}

	protected Resource getTextFileResource(String resName) {
		// getClass() is the runtime subclass, so "words" resolves to "words.txt" in that
		// subclass's package, through its class loader.
		return new ZxcvbnResource(getClass(), resName + RES_FILE_SUFFIX);
	}
	
	public List<DictionaryLoader> getDictionaries() {
		return defaultDictLoaders;
	}

	public static List<Dictionary> loadAllDictionaries() throws IOException {

		// The class lock makes concurrent first callers wait, so the dictionaries are loaded only
		// once.
		synchronized (AbstractAddDictionaries.class) {
			if (LOADED_DICTS == null) {

				try {
					@SuppressWarnings("unchecked")
					Class<AbstractAddDictionaries> clazz = (Class<AbstractAddDictionaries>) Class.forName(LOADER_CLASS);
					AbstractAddDictionaries ad = clazz.getConstructor().newInstance();

					List<DictionaryLoader> dictLoaders = ad.getDictionaries();
					List<Dictionary> dicts = new ArrayList<>(dictLoaders.size());

					for (DictionaryLoader dictLoader : dictLoaders)
						dicts.add(dictLoader.load());

					// An IOException from a loader's load is not caught here, so LOADED_DICTS
					// stays null and the next call tries again.
					LOADED_DICTS = Collections.unmodifiableList(dicts);
				}
				catch (InstantiationException |
						IllegalAccessException |
						IllegalArgumentException |
						InvocationTargetException |
						NoSuchMethodException |
						SecurityException |
						ClassNotFoundException e) {
					// Checked reflection failures are wrapped so callers only handle IOException.
					String msg = String.format("Failed to instantiate loader class '%1$s'.", LOADER_CLASS);
					throw new IOException(msg, e);
				}
			}
		}

		return LOADED_DICTS;
	}
}
