/*
 * Part of the stand-in for the database server (see CacheServer): streams on objects (the
 * %Library.CharacterStream and %Library.BinaryStream values of CLOB and BLOB columns, and new
 * ones) and the server's files (%Library.File, %Library.FileBinaryStream) on local files.
 */
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

/**
 * A stream keeps its data in memory, a binary stream one character for each byte. Read(len)
 * returns up to len characters (bytes) from the current position, "" at the end; the first
 * Write after a read, a rewind or the start replaces the data, the next ones append; Rewind,
 * Clear, CopyFrom(stream), SizeGet() and property Size as their names say. The stream of a CLOB
 * or BLOB property is made from the row's value and written back by the object's %Save. What
 * the client uploads (StreamHelper) for "oref" or "oref@Class" of a stream replaces its data
 * when the stream is next used.
 * <p>
 * The server's files are local files; a relative name is taken in the directory
 * standin-files/NAMESPACE of the temporary directory. %Library.File: class methods Exists(name)
 * and Delete(name), property Name, Open(mode) (mode letters: N new, W write, A append, R read;
 * 1 when it can), Write(data) (UTF-8), Close(). %Library.FileBinaryStream: LinkToFile(name)
 * makes the file's bytes the stream's data; each Write also writes to the file.
 */
final class ObjectStreams {

    /** a character or binary stream */
    static final class Stream implements ObjectTable.Target, CollectionObjects.Wrapped {
        final Session session;
        final String className;
        final boolean binary;
        final StringBuilder data = new StringBuilder();
        int position;
        boolean writing;                /* a Write since the start, the last read or rewind */
        Path file;                      /* a FileBinaryStream's linked file */
        String upload;                  /* the last upload taken */
        Binding.Instance owner;         /* the object whose property this is, null for none */
        String property;

        Stream(Session session, String className) {
            this.session = session;
            this.className = Classes.system(className).name;
            binary = !this.className.equals("%Library.CharacterStream");
        }

        public String className() {
            return className;
        }

        public Object run(Session s, String method, Object[] args) throws Exception {
            absorb();
            switch (method) {
            case "Read":
                if (writing)
                    position = 0;
                writing = false;
                int len = args.length > 0 && args[0] != null ? Integer.parseInt(args[0].toString()) : 32000;
                String piece = data.substring(position, Math.min(data.length(), position + Math.max(len, 0)));
                position += piece.length();
                if (args.length > 0)
                    args[0] = piece.isEmpty() ? -1 : piece.length();
                return binary ? piece.getBytes(StandardCharsets.ISO_8859_1) : piece;
            case "Write":
                Object d = args.length > 0 ? args[0] : null;
                String text = d == null ? "" : d instanceof byte[] ? new String((byte[]) d, StandardCharsets.ISO_8859_1) : d.toString();
                if (!writing) {
                    data.setLength(0);
                    if (file != null)
                        Files.write(file, new byte[0]);
                }
                writing = true;
                data.append(text);
                if (file != null)
                    Files.write(file, bytes(text), StandardOpenOption.APPEND);
                break;
            case "Rewind":
                position = 0;
                writing = false;
                return Binding.OK;
            case "Clear":
                data.setLength(0);
                position = 0;
                writing = false;
                if (file != null)
                    Files.write(file, new byte[0]);
                break;
            case "CopyFrom":
                if (!(args[0] instanceof Stream))
                    throw new Methods.Failure(5002, "Not a stream: " + args[0]);
                writing = false;
                return run(s, "Write", new Object[] {((Stream) args[0]).data.toString()});
            case "SizeGet":
                return data.length();
            case "LinkToFile":
                if (!className.equals("%Library.FileBinaryStream"))
                    return Methods.NONE;
                file = path(s, String.valueOf(args[0]));
                Files.createDirectories(file.toAbsolutePath().getParent());
                data.setLength(0);
                if (Files.exists(file))
                    data.append(new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1));
                position = 0;
                writing = false;
                return Binding.OK;
            default:
                return Methods.NONE;
            }
            if (owner != null) {
                owner.values.put(property, this);
                owner.modified.add(property);
            }
            return Binding.OK;
        }

        public Object get(Session s, String property) throws Exception {
            absorb();
            if (property.equalsIgnoreCase("Size"))
                return data.length();
            if (property.equalsIgnoreCase("Filename") && className.equals("%Library.FileBinaryStream"))
                return file == null ? "" : file.toString();
            throw new Methods.Failure(5002, "Property '" + property + "' does not exist in class '" + className + "'");
        }

        public void set(Session s, String property, Object value) throws Exception {
            get(s, property);
            throw new Methods.Failure(5002, "Property '" + property + "' of class '" + className + "' can not be set");
        }

        /* the bytes of data as this stream holds it */
        private byte[] bytes(String text) {
            return text.getBytes(binary ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8);
        }

        /** takes what the client uploaded for this stream since the last upload taken */
        void absorb() throws Methods.Failure {
            ObjectTable t = ObjectTable.of(session);
            int oref = t.find(o -> o == this);
            Object u = oref == 0 ? null : Streams.uploaded(session, Integer.toString(oref));
            if (u == null && oref != 0)
                u = Streams.uploaded(session, t.orefString(oref));
            String text = u instanceof byte[] ? new String((byte[]) u, StandardCharsets.ISO_8859_1) : (String) u;
            if (text != null && !text.equals(upload)) {
                upload = text;
                try {
                    run(session, "Rewind", new Object[0]);
                    run(session, "Write", new Object[] {text});
                    run(session, "Rewind", new Object[0]);
                } catch (Exception e) {
                    throw new Methods.Failure(5002, "Can not take the upload: " + e.getMessage());
                }
            }
        }

        public Object value() {
            if (data.length() == 0)
                return null;
            return binary ? data.toString().getBytes(StandardCharsets.ISO_8859_1) : data.toString();
        }

        public void load(Object value) {
            data.setLength(0);
            if (value != null)
                data.append(value instanceof byte[] ? new String((byte[]) value, StandardCharsets.ISO_8859_1) : value.toString());
            position = 0;
            writing = false;
        }
    }

    /** a %Library.File */
    static final class FileObject implements ObjectTable.Target {
        String name = "";
        boolean open;

        public String className() {
            return "%Library.File";
        }

        public Object run(Session s, String method, Object[] args) throws IOException {
            Path p = path(s, name);
            switch (method) {
            case "Open":
                String mode = args.length > 0 && args[0] != null ? args[0].toString().toUpperCase() : "R";
                if (mode.contains("N")) {
                    Files.createDirectories(p.toAbsolutePath().getParent());
                    Files.write(p, new byte[0]);
                }
                open = Files.isRegularFile(p);
                return open ? 1 : 0;
            case "Write":
                if (!open)
                    return Binding.status(5005, "File '" + name + "' is not open");
                Files.write(p, String.valueOf(args[0] == null ? "" : args[0]).getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
                return Binding.OK;
            case "Close":
                open = false;
                return null;
            default:
                return Methods.NONE;
            }
        }

        public Object get(Session s, String property) throws Methods.Failure {
            if (!property.equalsIgnoreCase("Name"))
                throw new Methods.Failure(5002, "Property '" + property + "' does not exist in class '%Library.File'");
            return name;
        }

        public void set(Session s, String property, Object value) throws Methods.Failure {
            get(s, property);
            name = value == null ? "" : value.toString();
        }
    }

    private ObjectStreams() {
    }

    /** the %New of the stream classes, the class methods of %Library.File */
    static void register() {
        for (String name : new String[] {"%Library.CharacterStream", "%Library.BinaryStream", "%Library.FileBinaryStream"})
            Methods.register(name, (s, c, method, args) -> method.equals("%New") ? new Stream(s, name) : Methods.NONE);
        Methods.register("%Library.File", (s, c, method, args) -> {
            switch (method) {
            case "%New":
                FileObject f = new FileObject();
                f.name = args.length > 0 && args[0] != null ? args[0].toString() : "";
                return f;
            case "Exists":
                return Files.isRegularFile(path(s, String.valueOf(args[0]))) ? 1 : 0;
            case "Delete":
                return Files.deleteIfExists(path(s, String.valueOf(args[0]))) ? 1 : 0;
            default:
                return Methods.NONE;
            }
        });
    }

    /** the local file of a server file name */
    static Path path(Session s, String name) {
        Path p = Paths.get(name);
        return p.isAbsolute() ? p : Paths.get(System.getProperty("java.io.tmpdir"), "standin-files", s.namespace).resolve(p);
    }
}
