package mineZa;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

public class conexionPostgres {
    private String error;

    // Abre la conexion con la url, usuario y clave de conexion.properties (en el classpath).
    // Si falla devuelve null y guarda el mensaje para getError().
    public Connection conectar() {
        // A missing conexion.properties gives a null stream, so load throws and the catch returns
        // null.
        try (InputStream in = conexionPostgres.class.getResourceAsStream("/conexion.properties")) {
            Properties p = new Properties();
            p.load(in);
            return DriverManager.getConnection(p.getProperty("url"), p.getProperty("usuario"), p.getProperty("clave"));
        } catch (Exception e) {
            // The message stays after a later successful call, because nothing clears it.
            error = "ERROR al conectar con Postgres: " + e;
            return null;
        }
    }

    public String getError() {
        return error;
    }
}
