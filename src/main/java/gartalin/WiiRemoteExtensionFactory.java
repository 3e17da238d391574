package gartalin;

import java.lang.reflect.Constructor;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.logging.Level;

/**
 * A class to hold onto a Factory of WiiRemoteExtensions that will be created
 * each time a valid extension is inserted into the Wiimote. Extensions must be
 * registered with the factory in order to be recognized.
 */
public class WiiRemoteExtensionFactory
{
    /**
     * Each code maps to one prototype instance, and new instances are created from that
     * prototype's class.
     */
    private Hashtable<Long, WiiRemoteExtension> registeredExtensions =
            new Hashtable<Long, WiiRemoteExtension>();
    
    /** The default factory that will be returned when necessary. */
    private static WiiRemoteExtensionFactory defaultFactory =
            new WiiRemoteExtensionFactory();
    
    /**
     * The constructor is private, so the only instance is the one returned by getDefault.
     */
    private WiiRemoteExtensionFactory()
    {
    }

    /**
     * Method that returns a new extension for the given code if that code is
     * registered with the factory. If none is found, then null is returned.
     *
     * @param code The extension code of the extension to generate.
     * @param wiiRemote The WiiRemote the new extension belongs to.
     * @return A new extension of the correct extension code type, or null if
     * it is not registered. If it could not be created, the registered
     * instance is returned.
     */
    public WiiRemoteExtension createWiiRemoteExtension(long code, WiiRemote wiiRemote)
    {
        WiiRemoteExtension extension = registeredExtensions.get(code);

        if (extension != null)
        {
            try
            {
                // If reflection fails, the exception is only logged and the shared prototype
                // itself is returned to the caller.
                Constructor constructor =
                        extension.getClass().getConstructor(int.class, WiiRemote.class);
                // The new instance takes its payload from the prototype.
                extension = (WiiRemoteExtension) constructor.newInstance(
                        extension.getPayload(), wiiRemote);
            }
            catch (Exception e)
            {
                GartaLin.LOGGER.log(Level.WARNING, "Error creating extension.", e);
            }
        }

        return extension;
    }

    /**
     * Method that adds the given extension into the list of possible extensions
     * that can be created when an extension is inserted. In order to remove
     * the extension, removeExtension must be called.
     *
     * @param extension The extension to add.
     * @throws NullPointerException if extension is null.
     * @throws IllegalArgumentException if the extension code has already been
     *                                  registered or is a reserved code.
     */
    public void registerWiiRemoteExtension(WiiRemoteExtension extension)
            throws NullPointerException, IllegalArgumentException
    {
        // A passthrough extension is rejected if either its passthrough code or its extension code
        // is already a key.
        if ((extension instanceof WiiRemotePassthroughExtension &&
                isExtensionRegistered(
                        ((WiiRemotePassthroughExtension) extension).getPassthroughCode())) ||
                isExtensionRegistered(extension.getCode()))
        {
            throw new IllegalArgumentException("Code already registered!");
        }

        // Reserved codes may not be registered.
        if ((extension.getCode() != WiiRemoteExtension.NOTHING_INSERTED) &&
                (extension.getCode() != WiiRemoteExtension.PARTIALLY_INSERTED) &&
                !((extension instanceof WiiRemotePassthroughExtension) &&
                ((((WiiRemotePassthroughExtension) extension).getPassthroughCode() ==
                        WiiRemoteExtension.NOTHING_INSERTED) ||
                (((WiiRemotePassthroughExtension) extension).getPassthroughCode() ==
                        WiiRemoteExtension.PARTIALLY_INSERTED))))
        {
            try
            {
                // Fails if the constructor needed by createWiiRemoteExtension is missing.
                extension.getClass().getConstructor(int.class, WiiRemote.class);
                
                // A passthrough extension is stored only under its passthrough code, so its
                // extension code never becomes a key.
                if (extension instanceof WiiRemotePassthroughExtension)
                {
                    registeredExtensions.put(
                            ((WiiRemotePassthroughExtension) extension).getPassthroughCode(), extension);
                }
                else
                {
                    registeredExtensions.put(extension.getCode(), extension);
                }
            }
            catch (NoSuchMethodException e)
            {
                // Registration failures here are logged rather than thrown, so the caller is not
                // told that nothing was stored.
                GartaLin.LOGGER.log(Level.WARNING,
                        "Extension must have constructor WiiRemoteExtension(int payload). " +
                        "Registration failed.", e);
            }
            catch (Exception e)
            {
                GartaLin.LOGGER.log(Level.WARNING, "Error registering extension.", e);
            }
        }
        else
        {
            throw new IllegalArgumentException("Can not register reserved codes!");
        }
    }

    /**
     * Method that removes the extension so that the factory will no longer
     * generate one when the device is inserted.
     *
     * @param code The extension code for the extension that should be removed.
     */
    public void removeExtension(long code)
    {
        // For a passthrough extension, the key to pass here is its passthrough code.
        registeredExtensions.remove(code);
    }

    /**
     * Method to return if the given code has been registered.
     *
     * @param code The extension code to check.
     * @return <code>true</code> if the extension has been registered, otherwise
     *                           <code>false</code>.
     */
    public boolean isExtensionRegistered(long code)
    {
        return registeredExtensions.containsKey(code);
    }

    /**
     * Method that returns an array of all extension codes that have been
     * registered into this factory.
     *
     * @return All codes registered.
     */
    public long[] getRegisteredCodes()
    {
        // The order of the returned codes is whatever order the Hashtable enumerates its keys in.
        Enumeration enumeration = registeredExtensions.keys();
        long[] codes = new long[registeredExtensions.size()];

        int count = 0;

        while (enumeration.hasMoreElements())
        {
            codes[count++] = (Long) enumeration.nextElement();
        }

        return codes;
    }

    /**
     * Method that returns the default static extension factory.
     *
     * @return The default static factory.
     */
    public static WiiRemoteExtensionFactory getDefault()
    {
        return defaultFactory;
    }
    
    /**
     * Static initializer so that it is always possible to generate the
     * default instances of the possible extensions.
     */
    static
    {
        // This block follows the defaultFactory field, so the field is already set when this runs.
        // A duplicate or reserved code here would throw and fail class initialization.
        defaultFactory.registerWiiRemoteExtension(
                new NunchukExtension(WiiRemoteExtension.CODE_LENGTH, null));
        defaultFactory.registerWiiRemoteExtension(
                new ClassicControllerExtension(WiiRemoteExtension.CODE_LENGTH, null));
        defaultFactory.registerWiiRemoteExtension(
                new GuitarExtension(WiiRemoteExtension.CODE_LENGTH, null));
        defaultFactory.registerWiiRemoteExtension(
                new DrumExtension(WiiRemoteExtension.CODE_LENGTH, null));
        defaultFactory.registerWiiRemoteExtension(
                new WiiMotionPlusExtension(WiiRemoteExtension.CODE_LENGTH, null));
    }
}
