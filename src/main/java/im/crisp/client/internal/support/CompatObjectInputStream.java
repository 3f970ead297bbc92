/*
 * Reads serialized objects while tolerating serialVersionUID differences between the stream and
 * the classes loaded locally. readClassDescriptor runs for each class descriptor in the stream and
 * compares the stream's UID with the local class's UID. On a mismatch it logs a warning and
 * returns the local descriptor, so deserialization continues against the local class layout
 * instead of rejecting the class. The last stream UID it compared is kept and can be read through
 * getStreamSerialVersionUid.
 */
package im.crisp.client.internal.support;

import im.crisp.client.external.Crisp;
import im.crisp.client.external.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

public final class CompatObjectInputStream extends ObjectInputStream {

    /**
     * Stays 0 until a descriptor whose local class is serializable has been read. It is
     * overwritten for every such descriptor, so after an object graph is read it holds the UID of
     * the last class compared, not necessarily that of the top-level object.
     */
    private long streamSerialVersionUid = 0;

    public CompatObjectInputStream(InputStream in) throws IOException
    {
        super(in);
    }

    public long getStreamSerialVersionUid()
    {
        return streamSerialVersionUid;
    }

    @Override
    protected ObjectStreamClass readClassDescriptor() throws ClassNotFoundException, IOException
    {
        ObjectStreamClass streamDescriptor = super.readClassDescriptor();
        ObjectStreamClass localDescriptor = null;
        Class<?> localClass;

        try
        {
            localClass = Class.forName(streamDescriptor.getName());
        }
        catch (ClassNotFoundException e)
        {
            Crisp.log(
                    Logger.Level.ERROR,
                    "Serialization",
                    "No local class for " + streamDescriptor.getName() + " (cause: " + e.getLocalizedMessage() + ')');

            // Without a local class nothing can be compared, so the stream descriptor goes back
            // unchanged and the normal class resolution decides the outcome.
            return streamDescriptor;
        }

        // lookup gives null for a class that is not Serializable, which the following check skips,
        // leaving the stream descriptor in use.
        localDescriptor = ObjectStreamClass.lookup(localClass);

        if (localDescriptor != null)
        {
            long localSerialVersionUid  = localDescriptor.getSerialVersionUID();
            streamSerialVersionUid = streamDescriptor.getSerialVersionUID();

            if (
                    streamSerialVersionUid != localSerialVersionUid
            )
            {
                StringBuffer message = new StringBuffer("Overriding serialized class version mismatch: ");
                message.append("local serialVersionUID = ").append(localSerialVersionUid);
                message.append(" stream serialVersionUID = ").append(streamSerialVersionUid);
                // The exception is only built to format the log text and is never thrown.
                Throwable e = new InvalidClassException(message.toString());

                Crisp.log(
                        Logger.Level.WARN,
                        "Serialization",
                        "Potentially Fatal Deserialization Operation (cause: " + e.getLocalizedMessage() + ").");

                // Return local ObjectStreamClass !
                return localDescriptor;
            }
        }

        // Reached when the UIDs match or the local class is not serializable.
        return streamDescriptor;
    }
}
