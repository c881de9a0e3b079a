package Sample;

/**
 * A POJO stored as the server class Sample.Person: a row of the table TABLE creates (the ID
 * column its id, Name a unique key, Spouse a reference to another Person, Tags a list kept in
 * one column).
 */
public class Person {
    /**
     * Spouse refers to Person's own ID, so a referenced Person must be stored before the one
     * pointing at it.
     */
    public static final String TABLE = "CREATE TABLE \"Sample\".\"Person\" (\"ID\" INT AUTO_INCREMENT PRIMARY KEY,"
            + " \"Name\" VARCHAR(50) UNIQUE, \"Age\" INT, \"Spouse\" INT REFERENCES \"Sample\".\"Person\"(\"ID\"),"
            + " \"Tags\" VARCHAR(20) ARRAY)";

    public String Name;
    public Integer Age;
    public Person Spouse;
    public java.util.List Tags;

    public Person() {
    }

    public Person(String name, Integer age) {
        Name = name;
        Age = age;
    }
}
