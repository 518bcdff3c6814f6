package ru.branora.archive;

import java.io.FilterInputStream;
import java.io.InputStream;

// Hands the resource's bytes on unchanged.
public class ResourceStream extends FilterInputStream {

    public ResourceStream(InputStream in) {
        super(in);
    }
}
