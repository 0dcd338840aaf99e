/*
 * Stand-in for com.smartxls.WorkBook of SmartXLS, a commercial library that no
 * registry here serves. It holds only the members this project calls and hands
 * the real reading and writing of Excel files on to Apache POI.
 */
package com.smartxls;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class WorkBook {

    private Workbook book = new HSSFWorkbook();
    private Sheet sheet = book.createSheet();

    public void setSheetName(int index, String name) {
        book.setSheetName(index, name);
    }

    public void setText(int row, int col, String text) {
        Row r = sheet.getRow(row);
        if (r == null) {
            r = sheet.createRow(row);
        }
        r.createCell(col).setCellValue(text);
    }

    /** Writes the book as an .xls file. */
    public void write(String path) throws IOException {
        OutputStream out = new FileOutputStream(path);
        try {
            book.write(out);
        } finally {
            out.close();
        }
    }

    /** Reads an .xls book. */
    public void read(InputStream in) throws IOException {
        book = new HSSFWorkbook(in);
        setSheet(0);
    }

    /** Reads an .xlsx book. */
    public void readXLSX(InputStream in) throws IOException {
        book = new XSSFWorkbook(in);
        setSheet(0);
    }

    public void setSheet(int index) {
        sheet = book.getSheetAt(index);
    }

    /** The last used column index of the current sheet, -1 when it is empty. */
    public int getLastCol() {
        int last = -1;
        for (Row r : sheet) {
            last = Math.max(last, r.getLastCellNum() - 1);
        }
        return last;
    }

    /** The text of a cell, "" for an empty one. */
    public String getText(int row, int col) {
        Row r = sheet.getRow(row);
        Cell c = r == null ? null : r.getCell(col);
        return c == null ? "" : new DataFormatter().formatCellValue(c);
    }
}
