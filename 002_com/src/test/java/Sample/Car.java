package Sample;

/** A POJO stored as the server class Sample.Car, whose primary key is the plate, not the id. */
public class Car {
    public static final String TABLE = "CREATE TABLE \"Sample\".\"Car\" (\"ID\" INT AUTO_INCREMENT UNIQUE,"
            + " \"Plate\" VARCHAR(10) PRIMARY KEY, \"Model\" VARCHAR(20))";

    public String Plate;
    public String Model;

    public Car() {
    }

    public Car(String plate, String model) {
        Plate = plate;
        Model = model;
    }
}
