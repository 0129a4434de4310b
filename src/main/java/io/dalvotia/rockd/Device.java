package io.dalvotia.rockd;

/** Another device of the user's: its 9-digit ID and the name it goes by. */
public final class Device {
    public static final Companion Companion = new Companion();

    private final String id;
    private final String name;

    public Device(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** The name, else the formatted ID. */
    public String getLabel() {
        return name.isEmpty() ? Companion.formatId(id) : name;
    }

    public static final class Companion {
        /** "123456789" becomes "123 456 789". */
        public String formatId(String id) {
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < id.length(); i++) {
                if (i > 0 && i % 3 == 0) {
                    b.append(' ');
                }
                b.append(id.charAt(i));
            }
            return b.toString();
        }
    }
}
