/*
 * Holds a primary and a secondary user's credentials, each bound through the annotation on its
 * getter and setter to the configuration section named primary or secondary. The object can be
 * copied with clone and written to or read from a compact stream. Serialize writes the primary
 * user and then the secondary, and Deserialize reads them back in that same order, so the two
 * methods must change together.
 */
package Quavora.NCache.Management.ClientConfiguration.Dom;

import Quavora.NCache.Common.Common;
import Quavora.NCache.Common.Configuration.ConfigurationSectionAnnotation;

import com.quavora.ncache.serialization.core.io.InternalCompactSerializable;
import com.quavora.ncache.serialization.standard.io.CompactReader;
import com.quavora.ncache.serialization.standard.io.CompactWriter;

import java.io.IOException;

public class SecurityConfiguration implements Cloneable, InternalCompactSerializable  {

    public SecurityConfiguration() {
    }

    /**
     * Returns the primary user.
     */
    @ConfigurationSectionAnnotation("primary")
    public final UserCredentials getPrimaryUser() {
        return _primaryUser;
    }

    /**
     * Sets the primary user.
     */
    @ConfigurationSectionAnnotation("primary")
    public final void setPrimaryUser(UserCredentials value) {
        _primaryUser = value;
    }

    /**
     * Returns the secondary user.
     */
    @ConfigurationSectionAnnotation("secondary")
    public final UserCredentials getSecondaryUser() {
        return _secondaryUser;
    }

    /**
     * Sets the secondary user.
     */
    @ConfigurationSectionAnnotation("secondary")
    public final void setSecondaryUser(UserCredentials value) {
        _secondaryUser = value;
    }

    /**
     * Either user may be null; clone keeps a null as null and Serialize passes it to the writer as
     * it is.
     */
    private UserCredentials _primaryUser;
    private UserCredentials _secondaryUser;

    /**
     * Copies the security configuration into a new configuration object
     */
    @Override
    public final Object clone() {
        SecurityConfiguration security_clone = new SecurityConfiguration();
        // Calls clone twice, once for the type test and once for the value stored, so the stored
        // copy is the second clone; a clone that is not a UserCredentials is stored as null.
        security_clone._primaryUser = _primaryUser == null ? null : (UserCredentials) (_primaryUser.clone() instanceof UserCredentials ? _primaryUser.clone() : null);
        // Same handling for the secondary user.
        security_clone._secondaryUser = _secondaryUser == null ? null : (UserCredentials) (_secondaryUser.clone() instanceof UserCredentials ? _secondaryUser.clone() : null);
        return security_clone;
    }
    @Override
    public void Deserialize(CompactReader reader) throws IOException, ClassNotFoundException {
        // The first object in the stream is the primary user, matching the write order in
        // Serialize; Common.readAs converts it to UserCredentials.
        this._primaryUser = (UserCredentials) Common.readAs(reader.ReadObject(), UserCredentials.class);
        this._secondaryUser = (UserCredentials) Common.readAs(reader.ReadObject(), UserCredentials.class);
    }
    @Override
    public void Serialize(CompactWriter writer) throws IOException {
        writer.WriteObject(this._primaryUser);
        writer.WriteObject(this._secondaryUser);
    }
}
