package Quavora.NCache.Caching.AutoExpiration;

import com.quavora.jvcache.runtime.dependencies.OracleCmdParamsType;
import com.quavora.ncache.serialization.core.io.ICompactSerializable;
import com.quavora.ncache.serialization.core.io.NCacheObjectInput;
import com.quavora.ncache.serialization.core.io.NCacheObjectOutput;

import java.io.IOException;

/**
 * Encapsulates all the parameter information for parameterized command in Oracle.
 */
public class OracleCommandParams implements ICompactSerializable {

    /**
     * Sql Data Type
     */
    private OracleCmdParamsType _type;
    /**
     * Direction of the parameter
     */
    private int _direction = 0;
    /**
     * Value of the parameter
     */
    private Object _value;

    /**
     * Initializes default instance of the <see cref="OracleCommandParams"/> class.
     */
    public OracleCommandParams() 
    {
        // Defaults to the first constant of OracleCmdParamsType; the value stays null and the
        // direction 0.
        _type = OracleCmdParamsType.values()[0];

    }

    /**
     * Initializes new instance of the <see cref="OracleCommandParams"/> class.
     */
    public OracleCommandParams(OracleCmdParamsType type, Object value, int direction)
    {
        _type = type;
        _value = value;
        // Direction is stored as a raw int with no range check.
        _direction = direction;

    }

    /**
     * gets or sets value of the <see cref="OracleCommandParams"/> class.
     */
	public final Object getValue()
    {
        return _value;
    }

	public final void setValue(Object value)
    {
        _value = value;
    }

    /**
     * gets or sets type of the <see cref="OracleCommandParams"/> class.
     */
	public final OracleCmdParamsType getType() 
    {
        return _type;
    }

	public final void setType(OracleCmdParamsType value) 
    {
        _type = value;
    }

    /**
     * gets or sets direction of the <see cref="OracleCommandParams"/> class.
     */
	public final int getDirection() 
    {
        return _direction;
    }

	public final void setDirection(int value) 
    {
        _direction = value;
    }

	private int getDbTypeToInt() 
    {
        // Depends on enum declaration order; reordering OracleCmdParamsType changes toString
        // output.
        return _type.ordinal();
    }

	private int getDirectionTypeToInt() 
    {
        return _direction;
    }

    /**
     * Convert parameters to string.
     */
    @Override
    public String toString() 
    {
        // Format is type ordinal, quote, value, quote, direction, e.g. ordinal 2, value x,
        // direction 1 give 2"x"1. A null value becomes an empty string.
        return getDbTypeToInt() + "\"" + ((_value != null) ? _value.toString() : "") + "\""
                + getDirectionTypeToInt();
    }

    @Override
    public final void deserialize(NCacheObjectInput reader) throws ClassNotFoundException, IOException 
    {

        // Order type, value, direction must match serialize.
        _type = (OracleCmdParamsType) reader.readObject();

        _value = reader.readObject();
        
        _direction = reader.readInt();
    }

    @Override
    public final void serialize(NCacheObjectOutput writer) throws IOException 
    {

        writer.writeObject(_type);

        writer.writeObject(_value);
        writer.writeInt(_direction);
    }
}
