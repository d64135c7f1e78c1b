/*
 * Runs JtReader on a file on disk: it opens the file as a FileChannel, wraps it in
 * FileDataProvider and pipes the chosen stream type into the output file. It then asks readChunked
 * for the same selection and writes each stream to the output name with its index appended. An
 * optional file of concatenated 16-byte ids is parsed into the id set; without it null is passed.
 * Any exception is printed and ends the program with status 1, and too few arguments end it with
 * status 2.
 */
package com.dravivo.viewer3d.example;

import com.dravivo.viewer3d.jtreader.BufferEntry;
import com.dravivo.viewer3d.jtreader.DataProvider;
import com.dravivo.viewer3d.jtreader.JtOutputWriter;
import com.dravivo.viewer3d.jtreader.JtReader;
import com.dravivo.viewer3d.jtreader.JtUtils;
import com.dravivo.viewer3d.jtreader.Span;
import com.dravivo.viewer3d.jtreader.StreamType;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Pipes one stream type of a JT file into a file, then writes the same selection one stream per segment.
 * Usage: JtReaderExample file.jt StreamType out [ids-file]
 */
public class JtReaderExample {

    public static void main(String[] args) {
        if (args.length < 3) {
            System.err.println("usage: JtReaderExample <file.jt> <StreamType> <out> [ids-file]");
            System.exit(2);
        }
        try (FileChannel channel = FileChannel.open(Paths.get(args[0]))) {
            // valueOf throws for a name that is not a StreamType constant, which lands in the
            // catch below.
            StreamType streamType = StreamType.valueOf(args[1]);
            Set<UUID> segmentIds = args.length > 3
                    ? JtUtils.INSTANCE.parseSegmentIds(Files.readAllBytes(Paths.get(args[3]))) : null;
            JtReader reader = new JtReader(new FileDataProvider(channel));

            // A one-element array lets the anonymous writer store the announced length, which is
            // only reported, not checked.
            long[] length = {0};
            try (OutputStream out = Files.newOutputStream(Paths.get(args[2]))) {
                reader.pipe(streamType, new JtOutputWriter() {
                    public void setLength(int len) {
                        length[0] = len;
                    }

                    public void write(byte[] b, int off, int len) throws IOException {
                        out.write(b, off, len);
                    }
                }, segmentIds);
            }
            System.out.println(streamType + ": " + length[0] + " bytes into " + args[2]);

            // A second read through the same reader; each element is one stream of one or more
            // entries, written to its own numbered file.
            List<List<BufferEntry>> streams = reader.readChunked(streamType, segmentIds);
            for (int i = 0; i < streams.size(); i++) {
                Path path = Paths.get(args[2] + "." + i);
                try (OutputStream out = Files.newOutputStream(path)) {
                    for (BufferEntry entry : streams.get(i)) {
                        JtUtils.INSTANCE.createByteArrayInputStream(entry).transferTo(out);
                    }
                }
                System.out.println("stream " + i + ": " + Files.size(path) + " bytes into " + path);
            }
        } catch (Exception e) {
            System.err.println(e);
            System.exit(1);
        }
    }

    /** Reads the spans of one file; a span past the end gives the bytes there are. */
    static class FileDataProvider implements DataProvider {
        private final FileChannel channel;

        FileDataProvider(FileChannel channel) {
            this.channel = channel;
        }

        /**
         * No source map is offered, so ProductStructure output gets no map entry.
         */
        public ByteBuffer getSourceMap(ByteOrder byteOrder) {
            return null;
        }

        /**
         * Positional reads leave the channel's own position alone. The loop repeats until the
         * buffer is full or a read returns no bytes, so a span past the end of the file gives a
         * shorter chunk.
         */
        public ByteBuffer getChunk(Span span) throws IOException {
            ByteBuffer chunk = ByteBuffer.allocate(span.getCount());
            while (chunk.hasRemaining() && channel.read(chunk, span.getOffset() + chunk.position()) > 0) {
            }
            // flip limits the buffer to the bytes actually read, so remaining() is that count.
            return chunk.flip();
        }

        public List<BufferEntry> getChunks(List<Span> spans) throws IOException {
            List<BufferEntry> entries = new ArrayList<>();
            for (Span span : spans) {
                ByteBuffer chunk = getChunk(span);
                // Each entry covers its whole chunk, starting at offset 0.
                entries.add(new BufferEntry(chunk, 0, chunk.remaining()));
            }
            return entries;
        }

        public long getSize() throws IOException {
            return channel.size();
        }
    }
}
