package Sample;

/**
 * A POJO stored as the server class Sample.Pet that holds its own id (rowId); Mate refers to
 * another Pet.
 */
public class Pet {
    public static final String TABLE = "CREATE TABLE \"Sample\".\"Pet\" (\"ID\" INT AUTO_INCREMENT PRIMARY KEY,"
            + " \"Name\" VARCHAR(50), \"Mate\" INT REFERENCES \"Sample\".\"Pet\"(\"ID\"))";

    public String rowId;
    public String Name;
    public Pet Mate;
}
