package Quavora.NCache.Caching.AutoExpiration;

import Quavora.NCache.Caching.CacheRuntimeContext;

import com.quavora.jvcache.runtime.exceptions.ArgumentException;
import com.quavora.jvcache.runtime.exceptions.OperationFailedException;
import com.quavora.jvcache.runtime.util.NCDateTime;
import com.quavora.ncache.serialization.core.io.ICompactSerializable;
import com.quavora.ncache.serialization.core.io.NCacheObjectInput;
import com.quavora.ncache.serialization.core.io.NCacheObjectOutput;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Date;

/**
 * Specify the file dependency, which defines the expiration policy of a cache based on changes to a file or folder system.
 */

public class FileDependency extends DependencyHint implements ICompactSerializable, Serializable {

    /**
     * is file or directory exist.
     */
    private boolean[] _fileExists;
    /**
     * is the file is directory.
     */
    private boolean[] _isDir;
    /**
     * The FileName List.
     */
    private String[] _fileName;
    /**
     * The last modified time of each file.
     */

    private Date[] _lastWriteTime;

    /**
     * Ticks for startAfter as computed by NCDateTime, or Long.MAX_VALUE when NCDateTime rejects
     * the date. Serialized after the four state arrays.
     */
    private long _startAfterTicks;

    /**
     * The helper constructor for File Dependency Expiration policy.
     */
    public FileDependency() 
    {
        _hintType = ExpirationHintType.FileDependency;
    }

    /**
     * The primary consturctor for file Dependency based cache expiration.
     *
     * @param fileName File name on which the expiration of a cache item is dependent.
     */
    public FileDependency(String fileName) 
    {
        // Without an explicit start the dependency counts from the moment of construction.
        this(fileName, new Date());
        _hintType = ExpirationHintType.FileDependency;

    }

    /**
     * The primary consturctor for file Dependency based cache expiration.
     *
     * @param fileNames
     */
    public FileDependency(String[] fileNames) 
    {
        this(fileNames, new Date());
        _hintType = ExpirationHintType.FileDependency;

    }

    /**
     * The primary consturctor for file Dependency based cache expiration.
     *
     * @param fileName File name on which the expiration of a cache item is dependent.
     * @param startAfter a DateTime instance that represents an instant in time starting when the expiration criteria is to become effective.
     */
    public FileDependency(String fileName, Date startAfter) 
    {
        this(new String[]
                {
                    fileName
                }, startAfter);
        _hintType = ExpirationHintType.FileDependency;
    }

    public FileDependency(String[] fileName, Date startAfter) 
    {
        super(startAfter);
        _hintType = ExpirationHintType.FileDependency;
        // The caller's array is kept by reference until Reset; Initialize then copies the names
        // into a new array.
        _fileName = fileName;
        NCDateTime ncdt = null;

        try {
            ncdt = new NCDateTime(startAfter);
            _startAfterTicks = ncdt.getTicks();

        } catch (ArgumentException ae) {
            // A start date NCDateTime cannot convert falls back to Long.MAX_VALUE ticks instead of
            // failing the constructor.
            _startAfterTicks = Long.MAX_VALUE;
        }
    }

    @Override

    public boolean Reset(CacheRuntimeContext context) throws OperationFailedException {

        // Reset must run before getHasChanged, because fileExpired reads the snapshot arrays that
        // only Initialize or deserialize fill.
        super.Reset(context);
        return Initialize(getfileNames());
    }

    @Override
    public boolean getHasChanged() 
    {
        return fileExpired();
    }

    public final String[] getfileNames()
    {
        return _fileName;
    }

    public final long getStartAfterTicks() {
        return _startAfterTicks;
    }

    /**
     * Get dependency as formatted string
     *
     *
     */
    @Override
    public String toString() {
        // Each name is followed by a quote, e.g. names a and b with ticks 5 give FILEDEPENDENCY
        // "a"b"STARTAFTER"5" plus CRLF.
        String toString = "FILEDEPENDENCY " + "\"";

        for (int i = 0; i < _fileName.length; i++) {

            toString = toString + _fileName[i] + "\"";
        }

        toString = toString + "STARTAFTER" + "\"" + _startAfterTicks + "\"" + "\r\n";

        return toString;
    }

    /**
     * Takes the baseline snapshot for each path: whether it exists, whether it is a directory, and
     * its last modified time. All four arrays get the length of fileName, so an empty list yields
     * empty arrays and never reports a change. A missing path is stored as not existing with time
     * 0, which File.lastModified returns for it. Any exception is wrapped in
     * OperationFailedException.
     */
    private boolean Initialize(String[] fileName) throws OperationFailedException {

        int length = fileName.length;
        _fileExists = new boolean[length];
        _isDir = new boolean[length];
        _lastWriteTime = new Date[length];
        _fileName = new String[length];

        try {

            for (int i = 0; i < length; i++) {
                File fileInfo = new File(fileName[i]);
                _fileName[i] = fileName[i];
                _isDir[i] = fileInfo.isDirectory();

                if (_isDir[i]) {
                    File dirInfo = new File(fileName[i]);
                    _fileExists[i] = dirInfo.exists();
                    _lastWriteTime[i] = new Date(dirInfo.lastModified());

                } else {
                    _fileExists[i] = fileInfo.exists();
                    _lastWriteTime[i] = new Date(fileInfo.lastModified());

                }

            }

        } catch (Exception e) {
            throw new OperationFailedException(e);
        }
        return true;
    }

    /**
     * Compares each path against the snapshot and stops at the first difference. A path that
     * existed counts as changed if it is gone, switched between file and directory, or has another
     * modification time. A path that was missing counts as changed only if it now exists. An empty
     * list returns false.
     */
    private boolean fileExpired() {

        int length = _fileName.length;
        boolean isDir = false;
        boolean fileExists = false;
        Date lastWriteTime = new Date(0L);

        for (int i = 0; i < length; i++) {
            File fileInfo = new File(_fileName[i]);

            isDir = fileInfo.isDirectory();

            if (isDir) {
                File dirInfo = new File(_fileName[i]);
                fileExists = dirInfo.exists();
                lastWriteTime = new Date(dirInfo.lastModified());

            } else {
                fileExists = fileInfo.exists();
                lastWriteTime = new Date(fileInfo.lastModified());
            }

            if (_fileExists[i]) {
                if (!fileExists) {
                    return true;
                }

                if (isDir != _isDir[i]) {
                    return true;
                }

                // Date.equals compares milliseconds, so any different time counts, an earlier one
                // too.
                if (!_lastWriteTime[i].equals(lastWriteTime)) {
                    return true;
                }
            } else {
                if (fileExists) {
                    return true;
                }
            }

        }

        return false;
    }

    /**
     * load object contents from stream
     *
     */
    @Override
    public void deserialize(NCacheObjectInput reader) throws ClassNotFoundException, IOException {
        // Fields are read in the exact order serialize writes them; both methods must change
        // together.
        super.deserialize(reader);
        _fileExists = ((boolean[]) reader.readObject());
        _isDir = ((boolean[]) reader.readObject());
        _fileName = ((String[]) reader.readObject());
        _lastWriteTime = ((Date[]) reader.readObject());
        _startAfterTicks = reader.readLong();
    }

    /**
     * write object contents into stream
     *
     */
    @Override
    public void serialize(NCacheObjectOutput writer) throws IOException {
        super.serialize(writer);

        writer.writeObject(_fileExists);
        writer.writeObject(_isDir);
        writer.writeObject(_fileName);
        writer.writeObject(_lastWriteTime);
        writer.writeLong(_startAfterTicks);
    }
}
