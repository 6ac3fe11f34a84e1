/*
 * Loads the schedule rows and the device rows from PostgreSQL into memory, and finds devices by
 * code in the loaded list, so matching happens in Java after one read of each table. Both loaders
 * take an open connection from the caller and close only their own statement and result set. On
 * any failure they log the error and return the rows read so far, which may be an empty list.
 */
package mineZa;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class horarios {
    public static final Logger logger = Logger.getLogger(horarios.class);

    private int id;
    private int esquemaRotacion;
    private String diaSemana;

    public int getId() {
        return id;
    }

    public int getEsquemaRotacion() {
        return esquemaRotacion;
    }

    public String getDiaSemana() {
        return diaSemana;
    }

    //todos los horarios de smn_gip.smn_horarios
    public ArrayList<horarios> listaHorarios(Connection cn) {
        ArrayList<horarios> lista = new ArrayList<>();
        // Any exception ends the loop, including one from a null connection, and rows added before
        // it stay in the returned list.
        try (Statement sql = cn.createStatement();
                ResultSet rs = sql.executeQuery("SELECT smn_horarios_id, hor_esquema_rotacion_rf, hor_dia_semana "
                        + "FROM smn_gip.smn_horarios")) {
            while (rs.next()) {
                horarios h = new horarios();
                h.id = rs.getInt("smn_horarios_id");
                h.esquemaRotacion = rs.getInt("hor_esquema_rotacion_rf");
                h.diaSemana = rs.getString("hor_dia_semana");
                lista.add(h);
            }
        } catch (Exception e) {
            logger.info("_Ha ocurrido un error al leer la tabla 'smn_gip.smn_horarios'");
            logger.error("ERROR: " + e);
        }
        return lista;
    }

    //los dispositivos como {id, tipo, codigo}
    public ArrayList<String[]> listaDispositivos(Connection cn) {
        ArrayList<String[]> lista = new ArrayList<>();
        try (Statement sql = cn.createStatement();
                ResultSet rs = sql.executeQuery("SELECT smn_dispositivo_id, dis_tipo, dis_codigo "
                        + "FROM smn_control_acceso.smn_dispositivo")) {
            while (rs.next()) {
                // The order {id, tipo, codigo} matters: buscarDispositivo compares index 2, and
                // mineZa.generarMovimiento stores index 1 as the device type.
                String[] d = {rs.getString("smn_dispositivo_id"), rs.getString("dis_tipo"), rs.getString("dis_codigo")};
                lista.add(d);
            }
        } catch (Exception e) {
            logger.info("_Ha ocurrido un error al leer la tabla 'smn_control_acceso.smn_dispositivo'");
            logger.error("ERROR: " + e);
        }
        return lista;
    }

    //el dispositivo cuyo codigo es el de la transaccion, o null
    public String[] buscarDispositivo(ArrayList<String[]> dispositivos, String codigo) {
        // The scan returns the first match, so a duplicated code yields its earliest loaded row;
        // no match gives null.
        for (String[] d : dispositivos) {
            if (d[2].equals(codigo)) {
                return d;
            }
        }
        return null;
    }
}
