package examples

/**
 * Writes a small two-page PDF for the PDF and document view examples: page 1 (300 x 200 pt) has
 * a red left half, a blue square and a line of text, page 2 (200 x 300 pt) a green band.
 */
fun samplePdfBytes(): ByteArray {
    val page1 = "1 0 0 rg 0 0 150 200 re f 0 0 1 rg 190 60 80 80 re f BT /F1 18 Tf 20 170 Td (Sample page) Tj ET"
    val page2 = "0 0.6 0 rg 0 100 200 100 re f"
    val objects = listOf(
        "<< /Type /Catalog /Pages 2 0 R >>",
        "<< /Type /Pages /Kids [3 0 R 5 0 R] /Count 2 >>",
        "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 300 200] /Contents 4 0 R /Resources << /Font << /F1 7 0 R >> >> >>",
        "<< /Length ${page1.length} >>\nstream\n$page1\nendstream",
        "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 300] /Contents 6 0 R /Resources << >> >>",
        "<< /Length ${page2.length} >>\nstream\n$page2\nendstream",
        "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
    )
    val pdf = StringBuilder("%PDF-1.4\n")
    val offsets = objects.mapIndexed { i, body -> pdf.length.also { pdf.append("${i + 1} 0 obj\n$body\nendobj\n") } }
    val xref = pdf.length
    pdf.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
    offsets.forEach { pdf.append("%010d 00000 n \n".format(it)) }
    pdf.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
    return pdf.toString().encodeToByteArray()
}
