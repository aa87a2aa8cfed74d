package net.customware.confluence.plugin.composition.license;

import com.atlassian.sal.api.message.I18nResolver;

import de.schlichtherle.license.CipherParam;
import de.schlichtherle.license.KeyStoreParam;
import de.schlichtherle.license.LicenseManager;
import de.schlichtherle.license.LicenseParam;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.UUID;
import java.util.prefs.Preferences;

/**
 * Builds the TrueLicense manager of the plugin's own licence. Its subject is the plugin's name. The
 * public key store and the password that read the maker's licence keys are not part of this build,
 * so no key installs and no licence verifies.
 */
public class LicenseManagerFactory {

    private static final String PLUGIN_NAME = "net.customware.confluence.plugin.composition.license.ConfluenceLicenseAction.plugin.name";
    private static final String NOT_SHIPPED = "The public key store of the plugin's licences is not part of this build";

    private final I18nResolver i18nResolver;

    public LicenseManagerFactory(I18nResolver i18nResolver) {
        this.i18nResolver = i18nResolver;
    }

    public LicenseManager build() {
        final String subject = i18nResolver.getText(PLUGIN_NAME);
        final String cipherPassword = "k0" + UUID.randomUUID();
        return new LicenseManager(new LicenseParam() {
            @Override
            public String getSubject() {
                return subject;
            }

            @Override
            public Preferences getPreferences() {
                return Preferences.userNodeForPackage(LicenseManagerFactory.class);
            }

            @Override
            public KeyStoreParam getKeyStoreParam() {
                return new KeyStoreParam() {
                    @Override
                    public InputStream getStream() throws FileNotFoundException {
                        throw new FileNotFoundException(NOT_SHIPPED);
                    }

                    @Override
                    public String getAlias() {
                        return subject;
                    }

                    @Override
                    public String getStorePwd() {
                        throw new IllegalStateException(NOT_SHIPPED);
                    }

                    @Override
                    public String getKeyPwd() {
                        return null;
                    }
                };
            }

            /**
             * The password the maker's keys are encrypted with is not shipped either: a new random
             * one stands in, which no key can be read with.
             */
            @Override
            public CipherParam getCipherParam() {
                return () -> cipherPassword;
            }
        });
    }
}
