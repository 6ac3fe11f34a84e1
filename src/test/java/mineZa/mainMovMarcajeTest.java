/*
 * Runs the marking batch end to end against a live PostgreSQL schema, and checks helpers of
 * mainMovMarcaje and mineZa in isolation. Before each test the schemas are dropped and rebuilt
 * from db/esquema.sql and seeded with two devices and two people. The log file is also deleted, so
 * log assertions see only the current run. End-to-end tests insert transactions, call
 * mainMovMarcaje.main, then compare movement rows, processed flags and log text.
 */
package mineZa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;

public class mainMovMarcajeTest {
    private Connection cn;

    @Before
    public void cargarEsquema() throws Exception {
        cn = new conexionPostgres().conectar();
        Statement st = cn.createStatement();
        st.execute("DROP SCHEMA IF EXISTS smn_control_acceso, smn_gip CASCADE");
        st.execute(new String(Files.readAllBytes(Paths.get("db/esquema.sql")), "UTF-8"));
        st.execute("INSERT INTO smn_control_acceso.smn_dispositivo (smn_dispositivo_id, dis_tipo, dis_codigo) "
                + "VALUES (1, 'ES', '01'), (2, 'AC', '02')");
        // Person 2 has no organisational structure, so the full run is expected to skip that
        // person and count them in the log.
        st.execute("INSERT INTO smn_control_acceso.smn_personal (smn_personal_id, psl_id_control_acceso, "
                + "psl_num_control, psl_estructura_organizacional_rf, psl_esquema_rotacion_rf) "
                + "VALUES (1, 'A1', 'N1', 5, 7), (2, 'A2', 'N2', NULL, 7)");
        new File("logMineZa.log").delete();
    }

    /**
     * The time column is taken from the text after the first space of fecha, so fecha must hold a
     * date and a time separated by a space.
     */
    private void transaccion(int id, String identificacion, String dispositivo, String tipo, String fecha)
            throws Exception {
        PreparedStatement ps = cn.prepareStatement("INSERT INTO smn_control_acceso.smn_transacciones "
                + "(smn_transacciones_id, trn_identificacion, trn_dispositivo, trn_tipo_marcaje, "
                + "trn_fecha_transaccion, trn_hora_transaccion) VALUES (?, ?, ?, ?, ?::timestamp, ?::time)");
        ps.setInt(1, id);
        ps.setString(2, identificacion);
        ps.setString(3, dispositivo);
        ps.setString(4, tipo);
        ps.setString(5, fecha);
        ps.setString(6, fecha.split(" ")[1]);
        ps.executeUpdate();
    }

    /**
     * Flattens a result into text, with columns joined by commas and each row ended by a
     * semicolon; SQL NULL shows as the word null because StringBuilder appends a null String that
     * way.
     */
    private String consultar(String sql) throws Exception {
        StringBuilder s = new StringBuilder();
        ResultSet rs = cn.createStatement().executeQuery(sql);
        while (rs.next()) {
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                s.append(rs.getString(i)).append(i < rs.getMetaData().getColumnCount() ? "," : ";");
            }
        }
        return s.toString();
    }

    @Test
    public void procesaLasTransaccionesPendientes() throws Exception {
        // Schedule 10 covers scheme 7 on Tuesdays, and schedule 11 belongs to scheme 8, so person
        // 1 (scheme 7) finds no schedule for the Wednesday transaction 7 and gets a null
        // mvm_horario_rf.
        cn.createStatement().execute("INSERT INTO smn_gip.smn_horarios (smn_horarios_id, hor_esquema_rotacion_rf, "
                + "hor_dia_semana) VALUES (10, 7, 'MARTES'), (11, 8, 'MIERCOLES')");
        transaccion(1, "A1", "01", "EN", "2026-12-01 08:00:00");
        transaccion(2, "A1", "01", "EN", "2026-12-01 08:00:30"); // repetida: menos de 90 s
        transaccion(3, "A1", "01", "SA", "2026-12-01 12:00:00"); // segundo marcaje del dia
        transaccion(4, "A1", "02", "EN", "2026-12-01 12:00:40"); // dispositivo AC
        transaccion(5, "A1", "99", "EN", "2026-12-01 13:00:00"); // dispositivo desconocido
        transaccion(6, "A1", "01", "AC", "2026-12-01 14:00:00"); // marcaje AC
        transaccion(7, "A1", "01", "EN", "2026-12-02 08:00:00"); // otro dia, sin horario
        transaccion(8, "A2", "01", "EN", "2026-12-01 08:00:00"); // sin estructura organizacional

        mainMovMarcaje.main(new String[0]);

        assertEquals("1,N1,1,3,5,7,2026-12-01 08:00:00,08:00:00;", consultar("SELECT mvm_transaccion_rf, "
                + "mvm_num_control, mvm_personal_rf, mvm_documento_rf, mvm_estructura_organizacional_rf, "
                + "mvm_esquema_rotacion_rf, mvm_fecha_marcaje, mvm_hora_marcaje FROM smn_gip.smn_mov_marcaje "
                + "WHERE mvm_transaccion_rf = 1"));
        // Expected rows by case: unknown device 99 becomes dispositivo 0 with marking type NL,
        // transaction 4 on the AC device 40 seconds after transaction 3 gets sequence 0, an AC
        // marking type gets a null sequence, and the next day restarts at 1; transaction 2
        // produces no row.
        assertEquals("1,1,ES,10,EN,MARTES,1;3,1,ES,10,SA,MARTES,3;4,2,AC,10,EN,MARTES,0;5,0,ES,10,NL,MARTES,0;"
                + "6,1,ES,10,AC,MARTES,null;7,1,ES,null,EN,MIERCOLES,1;", consultar("SELECT mvm_transaccion_rf, "
                + "mvm_dispositivo, mvm_tipo_dispositivo, mvm_horario_rf, mvm_tipo_marcaje, mvm_dia_semana, "
                + "mvm_consecutivo FROM smn_gip.smn_mov_marcaje ORDER BY 1"));
        // Every transaction except 8, whose person lacks a structure, is flagged S, including the
        // repeated transaction 2, which produced no movement row.
        assertEquals("1,S;2,S;3,S;4,S;5,S;6,S;7,S;8,N;", consultar("SELECT smn_transacciones_id, trn_procesada "
                + "FROM smn_control_acceso.smn_transacciones ORDER BY 1"));
        String log = new String(Files.readAllBytes(Paths.get("logMineZa.log")), "UTF-8");
        assertTrue(log, log.contains("Cantidad de Transacciones leidas : 8"));
        assertTrue(log, log.contains("Cantidad de Transacciones Procesadas : 7"));
        assertTrue(log, log.contains("Cantidad de Personal sin psl_estructura_organizacional_rf :1"));
    }

    @Test
    public void sinHorariosNoProcesaNada() throws Exception {
        transaccion(1, "A1", "01", "EN", "2026-12-01 08:00:00");

        mainMovMarcaje.main(new String[0]);

        // With an empty schedule table the run writes no movement and leaves the transaction
        // unprocessed.
        assertEquals("0;", consultar("SELECT count(*) FROM smn_gip.smn_mov_marcaje"));
        assertEquals("N;", consultar("SELECT trn_procesada FROM smn_control_acceso.smn_transacciones"));
        String log = new String(Files.readAllBytes(Paths.get("logMineZa.log")), "UTF-8");
        assertTrue(log, log.contains("No encontro horarios en la tabla 'smn_gip.smn_horarios'"));
    }

    private mineZa marcaje(String personal, String fecha) {
        mineZa m = new mineZa();
        m.setPersonal(personal);
        m.setMarcajeFecha(fecha);
        return m;
    }

    @Test
    public void consecutivoPorPersonaYDia() {
        ArrayList<mineZa> lista = new ArrayList<>();
        // An empty list gives 1, and only entries of the same person on the same day count, so the
        // other person and the previous day are ignored.
        assertEquals(1, mainMovMarcaje.buscarConsecutivo(lista, "N1", "2026-12-01 08:00:00"));
        lista.add(marcaje("N2", "2026-12-01 07:00:00"));
        lista.add(marcaje("N1", "2026-11-30 08:00:00"));
        lista.add(marcaje("N1", "2026-12-01 08:00:00"));
        assertEquals(1, mainMovMarcaje.buscarConsecutivo(lista, "N1", "2026-12-01 08:00:00"));
        lista.add(marcaje("N1", "2026-12-01 12:00:00"));
        assertEquals(2, mainMovMarcaje.buscarConsecutivo(lista, "N1", "2026-12-01 12:00:00"));
        lista.add(marcaje("N1", "2026-12-01 12:01:00"));
        // An entry 60 seconds after the previous one of the same person and day gets 0, while the
        // next one, 61 seconds later, gets 4, the count of that day's entries.
        assertEquals(0, mainMovMarcaje.buscarConsecutivo(lista, "N1", "2026-12-01 12:01:00"));
        lista.add(marcaje("N1", "2026-12-01 12:02:01"));
        assertEquals(4, mainMovMarcaje.buscarConsecutivo(lista, "N1", "2026-12-01 12:02:01"));
    }

    @Test
    public void diferenciaEnSegundos() {
        assertEquals(90, mainMovMarcaje.obtenerDiferencia("2026-12-01 08:00:00", "2026-12-01 08:01:30"));
        assertEquals(90, mainMovMarcaje.obtenerDiferencia("2026-12-01 08:01:30", "2026-12-01 08:00:00"));
        // The order of the two arguments does not matter; 30 days of 86400 seconds give 2592000,
        // and text that does not parse as a date-time gives Integer.MAX_VALUE.
        assertEquals(2592000, mainMovMarcaje.obtenerDiferencia("2026-11-01 08:00:00", "2026-12-01 08:00:00"));
        assertEquals(Integer.MAX_VALUE, mainMovMarcaje.obtenerDiferencia("0", "2026-12-01 08:00:00"));
    }

    @Test
    public void diaDeLaSemana() {
        mineZa m = new mineZa();
        // The first test day is a Tuesday, five days later is a Sunday, and the first day of that
        // year is a Thursday.
        assertEquals("MARTES", m.QueDiaSemana(2026, 12, 1));
        assertEquals("DOMINGO", m.QueDiaSemana(2026, 12, 6));
        assertEquals("JUEVES", m.QueDiaSemana(2026, 1, 1));
    }
}
