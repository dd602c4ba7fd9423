/*
 * Pairs an object with the System.currentTimeMillis() value taken at construction; both fields are
 * final, so the timestamp always records creation time.
 */
package upm.virtualgateway.ims.sms;

public class TimestampObjectHolder<T>
{
    private final long timestamp = System.currentTimeMillis();

    private final T object;

    public TimestampObjectHolder(T object)
    {
        this.object = object;
    }

    public T get()
    {
        return object;
    }

    public long getTimestamp()
    {
        return timestamp;
    }
}
