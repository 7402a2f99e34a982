/*
 * Holds one user id and password, and copies or serializes them field by field.
 */
package Quavora.NCache.Management.ClientConfiguration.Dom;

import com.quavora.ncache.serialization.core.io.InternalCompactSerializable;
import com.quavora.ncache.serialization.standard.io.CompactReader;
import com.quavora.ncache.serialization.standard.io.CompactWriter;

import java.io.IOException;

/**
 * A user id and password of a client's configuration.
 */
public class UserCredentials implements Cloneable, InternalCompactSerializable {

    private String _userId;
    private String _password;

    @Override
    public Object clone() {
        // The copy shares the String values, which are immutable, so changing one object never
        // changes the other.
        UserCredentials copy = new UserCredentials();
        copy._userId = _userId;
        copy._password = _password;
        return copy;
    }

    @Override
    public void Deserialize(CompactReader reader) throws IOException, ClassNotFoundException {
        // Reads in the same order Serialize writes, user id then password; changing one order
        // without the other would swap the two fields.
        _userId = (String) reader.ReadObject();
        _password = (String) reader.ReadObject();
    }

    @Override
    public void Serialize(CompactWriter writer) throws IOException {
        writer.WriteObject(_userId);
        writer.WriteObject(_password);
    }
}
