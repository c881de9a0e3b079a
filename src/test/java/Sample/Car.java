package Sample;

/**
 * A POJO stored as the server class Sample.Car, whose primary key is the plate, not the id; Owner
 * refers to a Person.
 */
public class Car {
    /**
     * Plate is the primary key, so saving a Car with a stored plate replaces that row; ID is only
     * unique.
     */
    public static final String TABLE = "CREATE TABLE \"Sample\".\"Car\" (\"ID\" INT AUTO_INCREMENT UNIQUE,"
            + " \"Plate\" VARCHAR(10) PRIMARY KEY, \"Model\" VARCHAR(20),"
            + " \"Owner\" INT REFERENCES \"Sample\".\"Person\"(\"ID\"))";

    public String Plate;
    public String Model;
    public Person Owner;

    public Car() {
    }

    public Car(String plate, String model) {
        Plate = plate;
        Model = model;
    }
}
