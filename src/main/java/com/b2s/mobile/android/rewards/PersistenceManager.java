package com.b2s.mobile.android.rewards;

import com.b2s.mobile.android.rewards.model.ApplicationSettings;
import com.b2s.mobile.android.rewards.model.Cart;
import com.b2s.mobile.android.rewards.model.User;
import com.b2s.mobile.android.rewards.model.exception.AppPersistenceException;
import com.b2s.mobile.android.rewards.model.exception.CartPersistenceException;
import com.b2s.mobile.android.rewards.model.exception.InvalidApplicationSettingException;
import com.b2s.mobile.android.rewards.model.exception.UserPersistenceException;
import com.b2s.mobile.android.util.DataUtil;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  Provides a way to persist rewards objects in a local way rather than through a database.
 */
public class PersistenceManager {

	// The directory where we will store our files.
	private File applicationDirectory;
	
	// File name prefixes that we use for the different kinds of saved objects.
	private static final String USER_PREPEND = "u";
	private static final String CART_PREPEND = "c";
	
	// And we use this for file extensions of saved files.
	private static final String FILE_EXTENSION = ".dat";
	
	// And the application settings are saved in this file
	private static final String APP_SETTINGS_FILE = "app" + FILE_EXTENSION;
	
	/**
	 * Create a new {@link PersistenceManager}. 
	 * 
	 * @param applicationDirectory
	 */
	public PersistenceManager(final File applicationDirectory) {
		// Every file this class reads or writes sits directly in this directory. It is stored as
		// given and not checked for existence.
		this.applicationDirectory = applicationDirectory;
	}
	
	/**
	 * Save the user's info to NVRAM under the login given by 'login'
	 * 
	 * @param user
	 * @throws UserPersistenceException
	 */
	public void saveUser(final User user) throws UserPersistenceException {
		// The registration code is read here only for the error message. getBaseHash reads it
		// again to build the file name.
		final String regCode = MobileRewards.getAppSettings().getRegistrationCode();
		final String login = user.getLogin();
		// Throws before any file is touched if the registration code or login is null or empty.
		// For the same pair, the name is always "u" + hash + ".dat".
		final String baseHash = getBaseHash(login);
		final String fileName = USER_PREPEND + baseHash + FILE_EXTENSION;

		try {
			// Overwrites any earlier save for the same login, so only the latest user state is
			// kept.
			writeJSONObjectToFile(fileName, user.toJSON());
		} catch (IOException ioEx) {
			final String message = "Cannot save user: " + regCode + ", " + login;
			final UserPersistenceException userEx = new UserPersistenceException(message, ioEx);
			throw userEx;
		}
	}
	
	/**
	 * Load the user for the base hash and return it.
	 * 
	 * @param baseHash The hash of the user's login.
	 * @return {@link User} or null if no user is found
	 * @throws UserPersistenceException
	 */
	public User loadUser(final String baseHash) throws UserPersistenceException {
		// Takes the hash from getBaseHash, not the raw login. It must match the name saveUser
		// produced.
		final String fileName = USER_PREPEND + baseHash + FILE_EXTENSION;
		User user;
		
		// The FileNotFoundException catch must stay ahead of the IOException catch because it is a
		// subclass. A missing file yields null, not an error.
		try {
			// Grab the file and convert it back to a {@link JSONObject}.
			final JSONObject userJSON = readJSONObjectFromFile(fileName);
			
			// And now assign the user.
			user = new User();
			user.fromJSON(userJSON);
		} catch (final FileNotFoundException e) {
			// If the file wasn't found, this just means that we haven't saved this user yet. It's
			// not a big deal, but we need to inform the caller that we don't have a user---that
			// they need to register probably.
			user = null;
		} catch (final IOException e) {
			// An IO exception is a sure sign that all is not well. Something happened when we were
			// trying to read the file. We could be out of disk space or something.
			final String message = "Could not read file for " + baseHash;
			throw new UserPersistenceException(message, e);
		} catch (final JSONException e) {
			// JSON exceptions are also quite bad. This means that we could not parse the document.
			final String message = "Could not parse JSON for " + baseHash;
			throw new UserPersistenceException(message, e);
		}

		// Null only when no file exists yet; read and parse failures throw instead.
		return user;
	}
	
	/**
	 * Save the cart given by 'cart' to NVRAM using a file name given by 'baseHash'
	 * 
	 * @param baseHash
	 * @param cart
	 * @throws CartPersistenceException
	 */
	public void saveCart(final String baseHash, final Cart cart) 
		throws CartPersistenceException {
		
		// Name of the file that we'll save the cart contents to.
		final String fileName = CART_PREPEND + baseHash + FILE_EXTENSION;
		
		try {
			// The cart and user files share the same hash. Only the "c" and "u" prefixes keep them
			// from overwriting each other.
			writeJSONObjectToFile(fileName, cart.toJSON());
		} catch (IOException ioEx) {
			final String message = "Cannot save cart: " + baseHash;
			final CartPersistenceException cartEx = new CartPersistenceException(message, ioEx);
			throw cartEx;
		}
	}
	
	/**
	 * Grab the user's cart from NVRAM and return it.
	 * 
	 * @param baseHash The hash of the user's login. Can also be called the "cart key".
	 * @return {@link Cart} or null if no cart is found
	 * @throws CartPersistenceException
	 */
	public Cart loadCart(final String baseHash) throws CartPersistenceException {
		Cart cart;
		
		// Same rules as loadUser: a missing file means no cart (null), and unreadable or
		// unparsable content throws.
		try {
			// Define the file name for the cart
			final String fileName = CART_PREPEND + baseHash + FILE_EXTENSION;
			
			// Grab the file and convert it back to a {@link JSONObject}.
			final JSONObject cartJSON = readJSONObjectFromFile(fileName);
			
			// And now assign the cart.
			cart = new Cart();
			cart.fromJSON(cartJSON);
		} catch(final FileNotFoundException e) {
			// If the file wasn't found, this just means that we haven't saved this cart yet. It's
			// not a big deal, but we need to inform the caller that we don't any items in our
			// cart. This may be the very first time that the user uses this client.
			cart = null;
		} catch (final IOException e) {
			// An IO exception is a sure sign that all is not well. Something happened when we were
			// trying to read the file. We could be out of disk space or something.
			final String message = "Could not read file for " + baseHash;
			throw new CartPersistenceException(message, e);
		} catch(final JSONException e) {
			// JSON exceptions are also quite bad. This means that we could not parse the document.
			final String message = "Could not parse JSON for " + baseHash;
			throw new CartPersistenceException(message, e);
		}

		return cart;
	}
	
	/**
	 * Save the application's states to NVRAM.
	 * @param appSettings The application state variables as a {@link ApplicationSettings} object.
	 * @throws AppPersistenceException
	 */
	public void saveApplicationSettings(final ApplicationSettings appSettings) throws AppPersistenceException {
		try {
			// A single fixed file, app.dat, shared by all users, unlike the per-login user and
			// cart files.
			writeJSONObjectToFile(APP_SETTINGS_FILE, appSettings.toJSON());
		} catch (IOException ioEx) {
			final String message = "Cannot save application settings.";
			final AppPersistenceException cartEx = new AppPersistenceException(message, ioEx);
			throw cartEx;
		}
	}
	
	/**
	 * Load the application's state from NVRAM and return it.
	 * 
	 * @return The {@link ApplicationSettings} object that represents the state of the application,
	 *         or null if none has been saved yet.
	 * @throws AppPersistenceException
	 */
	public ApplicationSettings loadApplicationSettings() throws AppPersistenceException {
		// Stays null when the file does not exist, which callers read as "not registered yet".
		ApplicationSettings settings = null;
		
		try {
			// Grab the file and convert it back to a {@link JSONObject}.
			final JSONObject appJSON = readJSONObjectFromFile(APP_SETTINGS_FILE);
			
			// And now assign the settings.
			settings = new ApplicationSettings(appJSON);
		} catch(final FileNotFoundException e) {
			// Ignore. Ie. the app settings haven't been registered yet.
		} catch (IOException e) {
			final String message = "Could not read application settings.";
			throw new AppPersistenceException(message, e);
		} catch (final JSONException e) {
			final String message = "Could not parse JSON for application settings.";
			throw new AppPersistenceException(message, e);
		} catch (final InvalidApplicationSettingException e) {
			// The file parsed, but the constructor rejected its contents. This is reported like
			// any other load failure.
			final String message = "Incomplete application settings.";
			throw new AppPersistenceException(message, e);
		}
		
		return settings;
	}
	
	/**
	 * Saves the {@link JSONObject} to a file pointed to by 'fileName' in
	 * 'applicationDirectory'.
	 * @param fileName The name of the file to write to.
	 * @param obj The {@link JSONObject} that will be written to local storage.
	 * @throws IOException
	 */
	private void writeJSONObjectToFile(final String fileName, final JSONObject obj) throws IOException {
		final File outputFile = new File(applicationDirectory, fileName);
		FileOutputStream fileStream = null;
		BufferedOutputStream bufferedStream = null;
		
		try {
			// Create the output stream to write the JSON to.
			fileStream = new FileOutputStream(outputFile, false);
			// getBytes uses the platform default charset. FileReader in readJSONObjectFromFile
			// also reads with it, so both ends agree on the same device.
			bufferedStream = new BufferedOutputStream(fileStream);

			// Write the bytes of the string representation of the JSON object
			final byte[] stringData = obj.toString().getBytes();
			bufferedStream.write(stringData);
		} catch (final IOException ioEx) {
			IOException e = new IOException("Error reading from file " + fileName);
			throw e;
		} finally {
			// Close out our file handles. We really need to do this because if we don't, this could
			// cause problems with other people's reading and writing.
			if (bufferedStream != null) {
				// Closing the buffered stream first flushes its pending bytes into fileStream.
				// Reversing the order could leave the file truncated.
				bufferedStream.close();
			}
			if (fileStream != null) {
				fileStream.close();
			}
		}
	}
	
	/**
	 * Returns a {@link JSONObject} of the file represented by 'fileName'.
	 * @param fileName The name of the file to read from
	 * @return {@link JSONObject} of the file
	 * @throws IOException
	 * @throws JSONException
	 */
	private JSONObject readJSONObjectFromFile(final String fileName) throws IOException, JSONException {
		// Define these here so we can close them in a finally{} block.
		FileReader fileReader;
		BufferedReader bufferedReader;
		// Built with "/" by hand, while the writer uses new File(dir, name). Both resolve to the
		// same file path.
		final String outputFileName = applicationDirectory.getPath() + "/" + fileName;
		
		// Define our file stream and buffered reader, these are required to read
		// from the file efficiently.
		fileReader = new FileReader(outputFileName);
		// Opened outside the try on purpose, so a missing file throws FileNotFoundException
		// straight to the caller. The load methods rely on this to return null.
		bufferedReader = new BufferedReader(fileReader);
		
		try {
			final StringBuilder stringBuilder = new StringBuilder();
			// readLine strips line endings, so one is added back after each line. JSON treats them
			// as whitespace, so parsing is unaffected.
			final String lineSeparator = System.getProperty("line.separator");
		
			// This must not be an infinite loop. We must loop until we have reached
			// the end of the file.
			while(true) {
				String line = bufferedReader.readLine();
				if(line == null) {
					break;
				} else {
					stringBuilder.append(line);
					stringBuilder.append(lineSeparator);
				}
			}
		
			// Convert everything to strings and parse for JSON.
			final String jsonString = stringBuilder.toString();
			final JSONObject object = new JSONObject(jsonString);
			
			return object;
		} catch (final IOException e) {
			throw e;
		} catch (final JSONException e) {
			throw e;
		} finally {
			// Now, regardless of what happened, we want this to always execute, which is why we enclose
			// this code in a finally block here.
			fileReader.close();
		}
	}
	
	/**
	 * Return the base user hash that represents the user's account. This is the same as the
	 * "cart key."
	 * @param login The User's login
	 * @return The base user hash
	 * @throws UserPersistenceException if the regcode or the login are not a valid string format
	 */
	public static String getBaseHash(final String login) throws UserPersistenceException {
		// The hash depends on the registration code too. The same login under a different
		// registration code maps to different user and cart files.
		final String regCode = MobileRewards.getAppSettings().getRegistrationCode();
		
		// Null or empty values are rejected so no file name is built from a partial key.
		if (regCode == null || regCode.length() == 0 || login == null || login.length() == 0) {
			throw new UserPersistenceException("Invalid Registration Code or Login: " 
					+ regCode + ", " + login);
		}
		
		// Create a hash of the user's login.
		final String baseUserHash = DataUtil.md5(regCode + login);
		return baseUserHash;
	}
}
