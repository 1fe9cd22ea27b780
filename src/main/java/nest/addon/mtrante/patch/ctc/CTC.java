/*
 * Answers every GET with one fixed HTML page whose script does all the work in the browser. The
 * script fetches the rail data for world 0 as JSON, scales the rail endpoints into the SVG and
 * redraws it, then waits 2.5 seconds before fetching again. The next fetch is scheduled in
 * finally, only after the previous one settles, so requests never overlap and polling goes on
 * after errors. The last good reply is kept in lastData, so a window resize redraws at the new
 * size without a request. The servlet holds no state and reads nothing from the request or the
 * railway data.
 */
package nest.addon.mtrante.patch.ctc;

import java.io.IOException;

import mtr.libraries.javax.servlet.http.HttpServlet;
import mtr.libraries.javax.servlet.http.HttpServletRequest;
import mtr.libraries.javax.servlet.http.HttpServletResponse;

/**
 * Serves the single HTML page of the traffic control (CTC) view at /webctc. The page polls
 * /webctcAPI on the same server and draws every rail, highlighting the rails occupied by trains.
 */
public class CTC extends HttpServlet
{
    /**
     * Ignores the request and always answers with the same static page. The page is fully
     * self-contained (inline CSS and JS, nothing loaded from the internet).
     */
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException
    {
        // The content type and headers must be set before getWriter().write commits the response.
        resp.setContentType("text/html");
        // Allows script on a page from any origin to read this response.
        resp.setHeader("Access-Control-Allow-Origin", "*");
        // The status goes with the headers, before the body is written. In the page, draw fits the
        // bounding box of all rail ends into the SVG less a 30 px margin, using one scale for both
        // axes so shapes keep their proportions. For example, an 800 by 600 area with rails over x
        // 0..300 and z 0..100 gives scale min(740/300, 540/100) ≈ 2.47, which puts x = 300 at 30 +
        // 740 = 770. Math.max(..., 1) keeps a zero extent from dividing by zero. Free lines are
        // appended first, then occupied ones, then labels, because later SVG elements paint on
        // top.
        resp.setStatus(HttpServletResponse.SC_OK);
        // Rails are drawn in x/z: x to the right, and screen y grows with z, so smaller z appears
        // higher on screen, as on the railway map page. Only world 0 is shown.
        resp.getWriter().write("<!doctype html>\n" +
                "<html lang=\"en\">\n" +
                "<head>\n" +
                "    <meta charset=\"utf-8\" />\n" +
                "    <title>WebCTC</title>\n" +
                "    <meta name=\"viewport\" content=\"width=device-width,initial-scale=1\" />\n" +
                "    <style>\n" +
                "        html, body { height: 100%; margin: 0; }\n" +
                "        body { display: flex; flex-direction: column; background: #1b1b1b; color: #ddd; font-family: monospace; }\n" +
                "        #status { padding: 6px 10px; font-size: 13px; border-bottom: 1px solid #333; }\n" +
                "        #ctc { flex: 1; width: 100%; min-height: 0; }\n" +
                "        .free { stroke: #888; stroke-width: 2; stroke-linecap: round; }\n" +
                "        .occupied { stroke: #e33; stroke-width: 5; stroke-linecap: round; }\n" +
                "        .label { fill: #fff; font-size: 11px; text-anchor: middle; paint-order: stroke; stroke: #1b1b1b; stroke-width: 3; }\n" +
                "    </style>\n" +
                "</head>\n" +
                "<body>\n" +
                "    <div id=\"status\">Loading...</div>\n" +
                "    <svg id=\"ctc\" xmlns=\"http://www.w3.org/2000/svg\"></svg>\n" +
                "    <script>\n" +
                "    const NS = 'http://www.w3.org/2000/svg';\n" +
                "    const svg = document.getElementById('ctc');\n" +
                "    const statusEl = document.getElementById('status');\n" +
                "    let lastData = null;\n" +
                "\n" +
                "    function el(name, attrs, text) {\n" +
                "        const e = document.createElementNS(NS, name);\n" +
                "        for (const k in attrs) e.setAttribute(k, attrs[k]);\n" +
                "        if (text !== undefined) e.textContent = text;\n" +
                "        return e;\n" +
                "    }\n" +
                "\n" +
                "    // Draws every rail [x1,y1,z1,x2,y2,z2] as a line, occupied rails on top with their train id.\n" +
                "    function draw(data) {\n" +
                "        const rails = data.railData || {}, occupied = data.railOccupiedData || {};\n" +
                "        const ids = Object.keys(rails);\n" +
                "        let minX = Infinity, maxX = -Infinity, minZ = Infinity, maxZ = -Infinity;\n" +
                "        for (const id of ids) {\n" +
                "            const r = rails[id];\n" +
                "            minX = Math.min(minX, r[0], r[3]); maxX = Math.max(maxX, r[0], r[3]);\n" +
                "            minZ = Math.min(minZ, r[2], r[5]); maxZ = Math.max(maxZ, r[2], r[5]);\n" +
                "        }\n" +
                "        const w = svg.clientWidth || 800, h = svg.clientHeight || 600, pad = 30;\n" +
                "        const scale = Math.min((w - 2 * pad) / Math.max(maxX - minX, 1), (h - 2 * pad) / Math.max(maxZ - minZ, 1));\n" +
                "        const sx = x => (pad + (x - minX) * scale).toFixed(1);\n" +
                "        const sy = z => (pad + (z - minZ) * scale).toFixed(1);\n" +
                "        const free = [], busy = [], labels = [];\n" +
                "        for (const id of ids) {\n" +
                "            const r = rails[id], train = occupied[id];\n" +
                "            const line = el('line', { x1: sx(r[0]), y1: sy(r[2]), x2: sx(r[3]), y2: sy(r[5]), class: train === undefined ? 'free' : 'occupied' });\n" +
                "            line.appendChild(el('title', {}, train === undefined ? id : id + ' / train ' + train));\n" +
                "            if (train === undefined) { free.push(line); continue; }\n" +
                "            busy.push(line);\n" +
                "            labels.push(el('text', { x: sx((r[0] + r[3]) / 2), y: (sy((r[2] + r[5]) / 2) - 6).toFixed(1), class: 'label' }, String(train)));\n" +
                "        }\n" +
                "        svg.replaceChildren(...free, ...busy, ...labels);\n" +
                "        statusEl.textContent = 'Rails: ' + ids.length + ', occupied: ' + busy.length + ', updated ' + new Date().toLocaleTimeString();\n" +
                "    }\n" +
                "\n" +
                "    // Fetches the rail data, then schedules the next fetch; a failed fetch keeps the last drawing.\n" +
                "    async function update() {\n" +
                "        try {\n" +
                "            const res = await fetch('/webctcAPI?worldIndex=0', { cache: 'no-store' });\n" +
                "            if (!res.ok) throw new Error('HTTP ' + res.status);\n" +
                "            lastData = await res.json();\n" +
                "            draw(lastData);\n" +
                "        } catch (e) {\n" +
                "            statusEl.textContent = 'Fetch error: ' + e.message;\n" +
                "        } finally {\n" +
                "            setTimeout(update, 2500);\n" +
                "        }\n" +
                "    }\n" +
                "\n" +
                "    window.addEventListener('resize', () => { if (lastData) draw(lastData); });\n" +
                "    update();\n" +
                "    </script>\n" +
                "</body>\n" +
                "</html>\n");
    }
}
