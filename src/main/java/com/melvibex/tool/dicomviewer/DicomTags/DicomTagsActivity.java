/*
 * Reads the file whose path MyApplication holds and fills a plain list with one text row per
 * top-level element. Meta information rows come first and data set rows after. DicomReader loads
 * the whole file in its constructor, so the stream is needed only for that call.
 * readFileMetaInformation then returns what the constructor already parsed. Any read or parse
 * failure is printed, and the list shows whatever rows were added before it.
 */
package com.melvibex.tool.dicomviewer.DicomTags;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.melvibex.tool.dicomviewer.R;
import com.melvibex.tool.dicomviewer.Util.MyApplication;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import dicomdata.DicomData;
import dicomio.DicomReader;

/**
 * Lists every element of the file opened last, in file order: tag, VR and value. Binary values
 * show their length instead.
 */
public class DicomTagsActivity extends AppCompatActivity {
    /**
     * These VRs are shown as a byte count, because getString would otherwise decode their bytes as
     * text.
     */
    private static final List<String> BINARY_VRS = Arrays.asList("OB", "OW", "OF", "OD", "OL", "SQ");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dicom_tags);

        ArrayList<String> rows = new ArrayList<>();
        // When no file has been opened, the list is set up empty.
        if (MyApplication.currentFilePath != null) {
            try (FileInputStream in = new FileInputStream(MyApplication.currentFilePath)) {
                DicomReader reader = new DicomReader(in);
                DicomData dataSet = reader.readDataSet(-1, -1);
                addRows(rows, reader.readFileMetaInformation());
                addRows(rows, dataSet);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        ListView list = findViewById(R.id.tag_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
    }

    private static void addRows(List<String> rows, DicomData data) {
        for (DicomData.Element element : data.getElements()) {
            // Repeated tags all show the first value, because getString looks up the first element
            // with that tag.
            String value = BINARY_VRS.contains(element.vr)
                    ? "(" + element.value.length + " bytes)"
                    : data.getString(element.tag);
            // The tag prints as group then element, four hex digits each. For example, tag
            // 0x00280010 with VR US and value bytes 00 02 gives "(0028,0010) US 512".
            rows.add(String.format(Locale.ENGLISH, "(%04X,%04X) %s %s",
                    element.tag >>> 16, element.tag & 0xFFFF, element.vr, value));
        }
    }
}
