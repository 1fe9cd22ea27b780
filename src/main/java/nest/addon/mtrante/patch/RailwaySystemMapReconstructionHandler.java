/*
 * Answers every GET with one fixed, self-contained HTML page. The page is a Leaflet map client
 * whose script, once loaded in a browser, reads network data from the address typed into its
 * sidebar. It then calls that server's /data, /arrivals, /delays, /route and /trainPositions
 * endpoints. The Java side builds nothing per request: it sets the content type, a header and the
 * status, then writes the whole page through the response writer in a single call. The servlet
 * base type comes from the javax.servlet packages relocated under mtr.libraries.
 */
package nest.addon.mtrante.patch;

import java.io.IOException;

import mtr.libraries.javax.servlet.http.HttpServlet;
import mtr.libraries.javax.servlet.http.HttpServletRequest;
import mtr.libraries.javax.servlet.http.HttpServletResponse;

/**
 * Declares no fields, so the instance a servlet container shares across request threads keeps no
 * state between requests. Only doGet is overridden, and the other HTTP methods fall back to the
 * HttpServlet defaults.
 */
public class RailwaySystemMapReconstructionHandler extends HttpServlet
{
    /**
     * Reads nothing from the request. The path, query string and headers have no effect on the
     * output, so every call returns the same page text. Any IOException from getting or writing to
     * the writer is passed up to the container instead of being handled here.
     */
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException
    {
        // The content type and headers are set before getWriter is called and before any text is
        // written. Once the response is committed, the container can no longer change them.
        resp.setContentType("text/html");
        // The wildcard lets a script on any origin read this page. It covers only this response.
        // The page's own fetch calls go to the address typed into its sidebar, and each of those
        // responses needs its own such header before the browser hands the body to the script.
        resp.setHeader("Access-Control-Allow-Origin", "*");
        // Sets 200 explicitly, which is also the status a fresh response starts with. The page is
        // sent as a success whatever the request contained.
        resp.setStatus(HttpServletResponse.SC_OK);
        // Writes the page as one concatenated string. Its script maps coordinates as lat = -z and
        // lng = x on a flat CRS, so a station at x=100, z=50 is drawn at [-50, 100]. Path search
        // keeps one state per station|route pair and always takes the state with the fewest
        // transfers first, then the fewest stops. Riding to a neighbouring station adds a stop,
        // and changing line at a station adds a transfer. Delay values are divided by 20, so a raw
        // 1200 becomes 60. A line whose name appears in a delay of 60 or more is blocked for the
        // detour search. Train markers are refetched every 3000 ms.
        resp.getWriter().write("<!doctype html>\n" +
                "<html lang=\"ja\">\n" +
                "\n" +
                "<head>\n" +
                "    <meta charset=\"utf-8\" />\n" +
                "    <title>Railway System Map Reconstruction</title>\n" +
                "    <meta name=\"viewport\" content=\"width=device-width,initial-scale=1\" />\n" +
                "    <link rel=\"stylesheet\" href=\"https://unpkg.com/leaflet@1.9.4/dist/leaflet.css\" />\n" +
                "    <style>\n" +
                "        :root {\n" +
                "            --sidebar-w: 600px;\n" +
                "            --gap: 8px;\n" +
                "        }\n" +
                "\n" +
                "        html,\n" +
                "        body {\n" +
                "            height: 100%;\n" +
                "            margin: 0;\n" +
                "        }\n" +
                "\n" +
                "        body {\n" +
                "            font-family: system-ui, -apple-system, \"Segoe UI\", Roboto, \"Hiragino Kaku Gothic ProN\", \"Noto Sans JP\", sans-serif;\n" +
                "            display: flex;\n" +
                "            gap: var(--gap);\n" +
                "            height: 100vh;\n" +
                "        }\n" +
                "\n" +
                "        #map {\n" +
                "            flex: 1;\n" +
                "            min-width: 200px;\n" +
                "            height: 100%;\n" +
                "            background: #fff;\n" +
                "        }\n" +
                "\n" +
                "        #sidebar {\n" +
                "            width: var(--sidebar-w);\n" +
                "            box-sizing: border-box;\n" +
                "            padding: 12px;\n" +
                "            background: #fbfbfb;\n" +
                "            border-left: 1px solid #e0e0e0;\n" +
                "            overflow: auto;\n" +
                "        }\n" +
                "\n" +
                "        h2 {\n" +
                "            margin: 6px 0 8px 0;\n" +
                "            font-size: 16px;\n" +
                "        }\n" +
                "\n" +
                "        label {\n" +
                "            display: block;\n" +
                "            font-size: 13px;\n" +
                "            margin-top: 8px;\n" +
                "            color: #333;\n" +
                "        }\n" +
                "\n" +
                "        input[type=\"text\"],\n" +
                "        textarea,\n" +
                "        select {\n" +
                "            width: 100%;\n" +
                "            box-sizing: border-box;\n" +
                "            font-family: monospace;\n" +
                "            font-size: 13px;\n" +
                "            padding: 6px;\n" +
                "            margin-top: 6px;\n" +
                "        }\n" +
                "\n" +
                "        button {\n" +
                "            margin-top: 8px;\n" +
                "            padding: 8px 10px;\n" +
                "            cursor: pointer;\n" +
                "        }\n" +
                "\n" +
                "        .legend {\n" +
                "            margin-top: 12px;\n" +
                "            border-top: 1px solid #eee;\n" +
                "            padding-top: 8px;\n" +
                "        }\n" +
                "\n" +
                "        .legend-item {\n" +
                "            display: flex;\n" +
                "            gap: 8px;\n" +
                "            align-items: center;\n" +
                "            margin: 6px 0;\n" +
                "            font-size: 13px;\n" +
                "        }\n" +
                "\n" +
                "        .color-box {\n" +
                "            width: 18px;\n" +
                "            height: 12px;\n" +
                "            border-radius: 3px;\n" +
                "            border: 1px solid #888;\n" +
                "            flex: 0 0 auto;\n" +
                "        }\n" +
                "\n" +
                "        .small {\n" +
                "            font-size: 12px;\n" +
                "            color: #666;\n" +
                "        }\n" +
                "\n" +
                "        .search-result {\n" +
                "            margin-top: 8px;\n" +
                "            padding: 8px;\n" +
                "            background: #fff;\n" +
                "            border: 1px solid #e6e6e6;\n" +
                "            border-radius: 6px;\n" +
                "            font-size: 13px;\n" +
                "        }\n" +
                "\n" +
                "        .notice {\n" +
                "            color: #b33;\n" +
                "            font-weight: 600;\n" +
                "            margin-top: 6px;\n" +
                "            font-size: 13px;\n" +
                "        }\n" +
                "\n" +
                "        .arrival-item {\n" +
                "            padding: 6px 8px;\n" +
                "            border-bottom: 1px solid #eee;\n" +
                "        }\n" +
                "\n" +
                "        .muted {\n" +
                "            color: #666;\n" +
                "            font-size: 12px;\n" +
                "        }\n" +
                "\n" +
                "        .suggestions {\n" +
                "            position: absolute;\n" +
                "            left: 0;\n" +
                "            right: 0;\n" +
                "            top: 100%;\n" +
                "            background: white;\n" +
                "            border: 1px solid #ddd;\n" +
                "            max-height: 200px;\n" +
                "            overflow: auto;\n" +
                "            z-index: 1000;\n" +
                "            box-shadow: 0 2px 8px rgba(0, 0, 0, 0.08);\n" +
                "        }\n" +
                "\n" +
                "        .suggestion {\n" +
                "            padding: 6px 8px;\n" +
                "            cursor: pointer;\n" +
                "        }\n" +
                "\n" +
                "        .suggestion:hover {\n" +
                "            background: #f0f0f0;\n" +
                "        }\n" +
                "\n" +
                "        .section-title {\n" +
                "            font-weight: 700;\n" +
                "            margin-bottom: 6px;\n" +
                "        }\n" +
                "\n" +
                "        .train-select {\n" +
                "            margin-top: 6px;\n" +
                "        }\n" +
                "\n" +
                "        .result-block {\n" +
                "            margin-top: 8px;\n" +
                "            padding: 8px;\n" +
                "            background: #fff;\n" +
                "            border: 1px solid #e6e6e6;\n" +
                "            border-radius: 6px;\n" +
                "        }\n" +
                "    </style>\n" +
                "</head>\n" +
                "\n" +
                "<body>\n" +
                "    <div id=\"map\"></div>\n" +
                "    <div id=\"sidebar\">\n" +
                "        <h1>Railway System Map Reconstruction</h1>\n" +
                "        <h2>データ操作</h2>\n" +
                "        <label>アドレス</label>\n" +
                "        <input id=\"jsonUrl\" type=\"text\" value=\"http://localhost:8888\" />\n" +
                "        <div style=\"display:flex; gap:8px;\">\n" +
                "            <button id=\"fetchBtn\">取得して描画</button>\n" +
                "            <button id=\"clearBtn\">クリア</button>\n" +
                "        </div>\n" +
                "\n" +
                "        <h2 style=\"margin-top:12px;\">経路検索（乗換考慮）</h2>\n" +
                "        <label>出発駅（入力・候補）</label>\n" +
                "        <div style=\"position:relative\">\n" +
                "            <input id=\"fromInput\" type=\"text\" placeholder=\"駅名 or ID を入力\" autocomplete=\"off\" />\n" +
                "            <div id=\"fromSug\" class=\"suggestions\" style=\"display:none;\"></div>\n" +
                "        </div>\n" +
                "        <label>到着駅（入力・候補）</label>\n" +
                "        <div style=\"position:relative\">\n" +
                "            <input id=\"toInput\" type=\"text\" placeholder=\"駅名 or ID を入力\" autocomplete=\"off\" />\n" +
                "            <div id=\"toSug\" class=\"suggestions\" style=\"display:none;\"></div>\n" +
                "        </div>\n" +
                "        <div style=\"display:flex; gap:8px;\">\n" +
                "            <button id=\"searchBtn\">検索</button>\n" +
                "            <button id=\"clearHighlightBtn\">ハイライト解除</button>\n" +
                "        </div>\n" +
                "        <div id=\"searchInfo\" class=\"search-result\" style=\"display:none;\"></div>\n" +
                "        <h2 style=\"margin-top:12px;\">駅情報（クリックで取得）</h2>\n" +
                "        <div id=\"stationInfo\" class=\"search-result\" style=\"display:none;\">\n" +
                "            <div id=\"stationTitle\" class=\"section-title\"></div>\n" +
                "            <div id=\"stationId\" class=\"muted\"></div>\n" +
                "            <div id=\"stationRoutes\" style=\"margin-top:8px;\"></div>\n" +
                "            <div id=\"arrivalsBox\" style=\"margin-top:8px;\"></div>\n" +
                "            <div id=\"delaysBox\" style=\"margin-top:8px;\"></div>\n" +
                "        </div>\n" +
                "\n" +
                "\n" +
                "        <div class=\"legend\" id=\"legendContainer\" style=\"display:none;\">\n" +
                "            <h2 style=\"margin-top:0;\">凡例</h2>\n" +
                "            <div id=\"legendList\"></div>\n" +
                "        </div>\n" +
                "\n" +
                "        <div style=\"margin-top:10px;\" class=\"small\">\n" +
                "            <div>地図座標: <code>lat = -Z</code>（北が -Z 上）、<code>lng = X</code></div>\n" +
                "            <div>CORS：サーバーは Access-Control-Allow-Origin を許可してください。</div>\n" +
                "        </div>\n" +
                "        <div id=\"msg\" class=\"notice\" style=\"display:none;\"></div>\n" +
                "    </div>\n" +
                "\n" +
                "    <script src=\"https://unpkg.com/leaflet@1.9.4/dist/leaflet.js\"></script>\n" +
                "    <script>\n" +
                "        /* 主要ロジック：既存機能を保持しつつ、\n" +
                "           - 各区間の始点で到着候補を取得し、その候補が区間を通るか判定\n" +
                "           - 通らない場合は区間内で順に先へ進み、通る列車がある駅を探して乗車駅を変更する\n" +
                "           - 見つかったら UI に変更を明示して到着候補を提示する\n" +
                "        */\n" +
                "\n" +
                "        /* ユーティリティ */\n" +
                "        function intToHexColor(i) { try { let h = Number(i).toString(16); if (h.length < 6) h = h.padStart(6, '0'); return '#' + h.slice(-6); } catch (e) { return '#000'; } }\n" +
                "        function safeParseJSON(t) { try { return JSON.parse(t); } catch (e) { return null; } }\n" +
                "        function escapeHtml(s) { if (typeof s !== 'string') return String(s); return s.replace(/[&<>\"']/g, m => ({ '&': '&amp;', '<': '&lt;', '>': '&gt;', '\"': '&quot;', \"'\": '&#39;' }[m])); }\n" +
                "        function showMsg(t) { const e = document.getElementById('msg'); if (!t) { e.style.display = 'none'; e.textContent = ''; } else { e.style.display = 'block'; e.textContent = t; } }\n" +
                "        function formatDelaySeconds(sec) {\n" +
                "            if (!Number.isFinite(sec)) return '--';\n" +
                "            sec = Math.round(sec);\n" +
                "            if (sec < 60) { const mm = String(Math.floor(sec / 60)).padStart(2, '0'); const ss = String(sec % 60).padStart(2, '0'); return `${mm}:${ss}`; }\n" +
                "            if (sec < 3600) { const mm = String(Math.floor(sec / 60)).padStart(2, '0'); const ss = String(sec % 60).padStart(2, '0'); return `${mm}:${ss}`; }\n" +
                "            const hh = String(Math.floor(sec / 3600)).padStart(2, '0'); const mm = String(Math.floor((sec % 3600) / 60)).padStart(2, '0'); const ss = String(sec % 60).padStart(2, '0');\n" +
                "            return `${hh}:${mm}:${ss}`;\n" +
                "        }\n" +
                "\n" +
                "        /* 地図 */\n" +
                "        const map = L.map('map', { crs: L.CRS.Simple, minZoom: -8, maxZoom: 5 });\n" +
                "        map.setView([0, 0], 0);\n" +
                "        const stationsLayer = L.layerGroup().addTo(map);\n" +
                "        const routesLayer = L.layerGroup().addTo(map);\n" +
                "        const highlightLayer = L.layerGroup().addTo(map);\n" +
                "\n" +
                "        /* キャッシュ */\n" +
                "        let lastData = null;\n" +
                "        let stationPositions = {}; // id -> {x,z,name,color,zone}\n" +
                "        let routeStationIds = []; // [[id,...],...]\n" +
                "        let routeMeta = []; // [{name,color,number,type},...]\n" +
                "        let lastDelays = []; // flat\n" +
                "        let routePolylines = [];\n" +
                "\n" +
                "        /* その他ステート */\n" +
                "        let targetStationInput = 0;\n" +
                "\n" +
                "        /* fetch */\n" +
                "        async function fetchText(url) { const res = await fetch(url, { method: 'GET' }); if (!res.ok) throw new Error('HTTP ' + res.status); return await res.text(); }\n" +
                "        function getBaseFromJsonUrl() { return document.getElementById(\"jsonUrl\").value; } \n" +
                "\n" +
                "        /* ビルド・描画（略。以前と同様） */\n" +
                "        function buildStationPositions(data) { stationPositions = {}; if (!data || !data.stations) return; for (const k of Object.keys(data.stations)) { const st = data.stations[k]; if (st && typeof st.x === 'number' && typeof st.z === 'number') { stationPositions[k] = { x: st.x, z: st.z, name: st.name || k, color: st.color || null, zone: st.zone || null }; } } }\n" +
                "        function computeBounds(stationsMap) { const vals = Object.values(stationsMap); if (vals.length === 0) return null; const xs = vals.map(p => p.x), zs = vals.map(p => p.z); const minX = Math.min(...xs), maxX = Math.max(...xs), minZ = Math.min(...zs), maxZ = Math.max(...zs); const padX = Math.max(20, (maxX - minX) * 0.05), padZ = Math.max(20, (maxZ - minZ) * 0.05); return [[-(maxZ + padZ), (minX - padX)], [-(minZ - padZ), (maxX + padX)]]; }\n" +
                "        function clearAll() { stationsLayer.clearLayers(); routesLayer.clearLayers(); highlightLayer.clearLayers(); document.getElementById('legendList').innerHTML = ''; document.getElementById('legendContainer').style.display = 'none'; lastData = null; stationPositions = {}; routeStationIds = []; routeMeta = []; lastDelays = []; routePolylines = []; hideStationInfo(); hideSearchInfo(); showMsg(''); }\n" +
                "\n" +
                "        function drawFromData(rootArray) {\n" +
                "            clearAll();\n" +
                "            if (!Array.isArray(rootArray) || rootArray.length === 0) { alert('配列形式 JSON を渡してください'); return; }\n" +
                "            const data = rootArray[0];\n" +
                "            if (!data.stations || typeof data.stations !== 'object') { alert('stations がありません'); return; }\n" +
                "            lastData = data;\n" +
                "            buildStationPositions(data);\n" +
                "            routeStationIds = []; routeMeta = []; routePolylines = [];\n" +
                "            if (Array.isArray(data.routes)) {\n" +
                "                data.routes.forEach((route, idx) => {\n" +
                "                    const ids = Array.isArray(route.stations) ? route.stations.map(s => (typeof s === 'string') ? s.split('_')[0] : null).filter(Boolean) : [];\n" +
                "                    routeStationIds.push(ids);\n" +
                "                    routeMeta.push({ name: route.name || ('route#' + idx), color: route.color || 0, number: route.number || '', type: route.type || '' });\n" +
                "                });\n" +
                "            }\n" +
                "            const bounds = computeBounds(stationPositions);\n" +
                "            if (!bounds) { alert('有効な駅座標がありません'); return; }\n" +
                "            map.fitBounds(bounds);\n" +
                "            const legendItems = [];\n" +
                "            routeStationIds.forEach((ids, idx) => {\n" +
                "                const latlngs = ids.map(id => { const p = stationPositions[id]; return p ? [-p.z, p.x] : null; }).filter(Boolean);\n" +
                "                if (latlngs.length >= 2) {\n" +
                "                    const color = intToHexColor(routeMeta[idx].color);\n" +
                "                    const poly = L.polyline(latlngs, { color, weight: 4, opacity: 0.95, lineCap: 'round' }).addTo(routesLayer);\n" +
                "                    poly.routeIdx = idx; poly.originalColor = color; poly.originalWeight = 4;\n" +
                "                    routePolylines.push(poly);\n" +
                "                    const meta = routeMeta[idx];\n" +
                "                    poly.on('click', e => { L.popup({ maxWidth: 400 }).setLatLng(e.latlng).setContent(`<strong>${escapeHtml(meta.name)}</strong><br><span class=\"muted\">${escapeHtml(meta.number)} ${escapeHtml(meta.type)}</span>`).openOn(map); });\n" +
                "                    poly.on('mouseover', function () { this.setStyle({ weight: 6 }); });\n" +
                "                    poly.on('mouseout', function () { this.setStyle({ weight: this.originalWeight }); });\n" +
                "                    legendItems.push({ name: meta.name, color });\n" +
                "                }\n" +
                "            });\n" +
                "            if (legendItems.length > 0) {\n" +
                "                const list = document.getElementById('legendList'); document.getElementById('legendContainer').style.display = 'block'; list.innerHTML = '';\n" +
                "                legendItems.forEach(it => { const row = document.createElement('div'); row.className = 'legend-item'; row.innerHTML = `<div class=\"color-box\" style=\"background:${it.color}\"></div><div>${escapeHtml(it.name)}</div>`; list.appendChild(row); });\n" +
                "            } else document.getElementById('legendContainer').style.display = 'none';\n" +
                "            for (const [id, p] of Object.entries(stationPositions)) {\n" +
                "                const marker = L.circleMarker([-p.z, p.x], { radius: 5, weight: 1, opacity: 0.9, fillOpacity: 0.95, color: '#333', fillColor: p.color ? intToHexColor(p.color) : '#fff' }).addTo(stationsLayer);\n" +
                "                marker.on('click', () => onStationClicked(id));\n" +
                "                marker.bindTooltip(escapeHtml(p.name), { permanent: false, direction: 'top' });\n" +
                "            }\n" +
                "        }\n" +
                "\n" +
                "        /* dim/restore */\n" +
                "        function dimNonActiveRoutes(activeRouteSet) {\n" +
                "            const gray = '#CCCCCC';\n" +
                "            routePolylines.forEach(poly => {\n" +
                "                if (activeRouteSet.has(poly.routeIdx)) poly.setStyle({ color: poly.originalColor, weight: poly.originalWeight, opacity: 0.95 });\n" +
                "                else poly.setStyle({ color: gray, weight: 3, opacity: 0.5 });\n" +
                "            });\n" +
                "        }\n" +
                "        function restoreRouteStyles() { routePolylines.forEach(poly => poly.setStyle({ color: poly.originalColor, weight: poly.originalWeight, opacity: 0.95 })); }\n" +
                "\n" +
                "        /* delays */\n" +
                "        async function fetchDelays() { const base = getBaseFromJsonUrl(); const url = base + '/delays'; try { const text = await fetchText(url); const parsed = safeParseJSON(text); if (!parsed) return []; const flat = [].concat(...parsed); lastDelays = Array.isArray(flat) ? flat : []; return lastDelays; } catch (e) { console.error(e); lastDelays = []; return []; } }\n" +
                "\n" +
                "        /* station click: arrivals + delays (unchanged) */\n" +
                "        async function onStationClicked(stationId) {\n" +
                "            if (!lastData) { showMsg('先にデータを読み込んでください'); return; }\n" +
                "            const p = stationPositions[stationId]; if (!p) return;\n" +
                "            showStationInfo(p, stationId);\n" +
                "            const routesHere = [];\n" +
                "            routeStationIds.forEach((ids, idx) => { if (ids.indexOf(stationId) !== -1) routesHere.push({ idx, name: routeMeta[idx].name, color: intToHexColor(routeMeta[idx].color) }); });\n" +
                "            const routesDiv = document.getElementById('stationRoutes');\n" +
                "            routesDiv.innerHTML = '<strong>路線：</strong>' + (routesHere.length > 0 ? routesHere.map(r => `<span style=\"display:inline-block;margin-right:8px;\"><span class=\"color-box\" style=\"background:${r.color}\"></span> ${escapeHtml(r.name)}</span>`).join('') : 'なし');\n" +
                "\n" +
                "            const base = getBaseFromJsonUrl();\n" +
                "            const arrivalUrl = base + '/arrivals?worldIndex=0&stationId=' + encodeURIComponent(stationId);\n" +
                "            const arrivalsBox = document.getElementById('arrivalsBox');\n" +
                "            arrivalsBox.innerHTML = '<div class=\"muted\">到着情報を取得中...</div>';\n" +
                "            try {\n" +
                "                const txt = await fetchText(arrivalUrl);\n" +
                "                const arr = safeParseJSON(txt);\n" +
                "                if (!Array.isArray(arr)) { arrivalsBox.innerHTML = '<div class=\"muted\">到着情報解析失敗</div>'; }\n" +
                "                else if (arr.length === 0) { arrivalsBox.innerHTML = '<div class=\"muted\">到着情報はありません</div>'; }\n" +
                "                else {\n" +
                "                    arr.sort((a, b) => (a.arrival || 0) - (b.arrival || 0));\n" +
                "                    arrivalsBox.innerHTML = '<div class=\"section-title\">到着予定</div>';\n" +
                "                    arr.forEach(it => {\n" +
                "                        const t = (it.arrival && !isNaN(Number(it.arrival))) ? new Date(Number(it.arrival)).toLocaleString() : '--';\n" +
                "                        const el = document.createElement('div'); el.className = 'arrival-item';\n" +
                "                        el.innerHTML = `<div><span style=\"display:inline-block;width:110px;\"><strong>${t}</strong></span> <span>${escapeHtml(it.name || '')} → ${escapeHtml(it.destination || '')}</span></div><div class=\"muted\">${escapeHtml(it.route || '')} [plat ${escapeHtml(String(it.platform || ''))}]</div>`;\n" +
                "                        arrivalsBox.appendChild(el);\n" +
                "                    });\n" +
                "                }\n" +
                "            } catch (e) { console.error(e); arrivalsBox.innerHTML = '<div class=\"muted\">到着情報取得失敗: ' + escapeHtml(e.message || e) + '</div>'; }\n" +
                "\n" +
                "            const delaysBox = document.getElementById('delaysBox'); delaysBox.innerHTML = '<div class=\"muted\">遅延情報を取得中...</div>';\n" +
                "            try {\n" +
                "                const delays = await fetchDelays();\n" +
                "                if (!Array.isArray(delays) || delays.length === 0) { delaysBox.innerHTML = '<div class=\"muted\">遅延情報はありません</div>'; return; }\n" +
                "                const matched = delays.filter(d => {\n" +
                "                    if (typeof d !== 'object') return false;\n" +
                "                    if (('x' in d) && ('z' in d) && Number(d.x) === Number(p.x) && Number(d.z) === Number(p.z)) return true;\n" +
                "                    for (const rid of routesHere.map(r => r.idx)) {\n" +
                "                        const rname = (routeMeta[rid] && routeMeta[rid].name) ? routeMeta[rid].name.split('|')[0] : '';\n" +
                "                        if (rname && d.name && d.name.indexOf(rname) !== -1) return true;\n" +
                "                    }\n" +
                "                    return false;\n" +
                "                });\n" +
                "                if (matched.length === 0) { delaysBox.innerHTML = '<div class=\"muted\">この駅に紐づく遅延情報はありません</div>'; }\n" +
                "                else {\n" +
                "                    delaysBox.innerHTML = '<div class=\"section-title\">遅延情報</div>';\n" +
                "                    matched.forEach(d => {\n" +
                "                        const sec = (typeof d.delay === 'number') ? (d.delay / 20) : (Number(d.delay) / 20);\n" +
                "                        const fmt = formatDelaySeconds(sec);\n" +
                "                        const timeStr = d.time ? new Date(Number(d.time)).toLocaleString() : '';\n" +
                "                        const el = document.createElement('div'); el.className = 'arrival-item';\n" +
                "                        el.innerHTML = `<div><span style=\"display:inline-block;width:120px;\"><strong>${fmt}</strong></span> ${escapeHtml(d.name || '')}</div><div class=\"muted\">宛先: ${escapeHtml(d.destination || '')} ${timeStr ? (' / 発生: ' + escapeHtml(timeStr)) : ''}</div>`;\n" +
                "                        delaysBox.appendChild(el);\n" +
                "                    });\n" +
                "                }\n" +
                "            } catch (e) { console.error(e); delaysBox.innerHTML = '<div class=\"muted\">遅延情報取得失敗: ' + escapeHtml(e.message || e) + '</div>'; }\n" +
                "        }\n" +
                "        function showStationInfo(p, id) {\n" +
                "            const box = document.getElementById(\"stationInfo\");\n" +
                "            document.getElementById(\"stationTitle\").textContent = p.name;\n" +
                "            document.getElementById(\"stationId\").textContent =\n" +
                "                \"ID: \" + id + \" — X:\" + p.x + \" Z:\" + p.z;\n" +
                "            document.getElementById(\"arrivalsBox\").innerHTML = \"\";\n" +
                "            document.getElementById(\"delaysBox\").innerHTML = \"\";\n" +
                "            box.style.display = \"block\";\n" +
                "            if (targetStationInput == 0) {\n" +
                "                document.getElementById(\"fromInput\").value = p.name;\n" +
                "                targetStationInput++;\n" +
                "            } else {\n" +
                "                document.getElementById(\"toInput\").value = p.name;\n" +
                "                targetStationInput = 0;\n" +
                "            }\n" +
                "        }\n" +
                "\n" +
                "        function hideStationInfo() { document.getElementById('stationInfo').style.display = 'none'; }\n" +
                "        function hideSearchInfo() { document.getElementById('searchInfo').style.display = 'none'; document.getElementById('searchInfo').innerHTML = ''; }\n" +
                "        function hideSearchInfoAndLoadingText() { document.getElementById('searchInfo').innerHTML = '<p style=\"text-align: center\">読み込み中...</p>'; }\n" +
                "\n" +
                "        /* autocomplete helpers (省略せず包含) */\n" +
                "        function buildStationList() { const L = []; for (const [id, p] of Object.entries(stationPositions)) L.push({ id, name: p.name }); L.sort((a, b) => a.name.localeCompare(b.name)); return L; }\n" +
                "        function showSuggestions(container, input, list) { container.innerHTML = ''; if (!list || list.length === 0) { container.style.display = 'none'; return; } list.slice(0, 40).forEach(item => { const row = document.createElement('div'); row.className = 'suggestion'; row.innerHTML = `<div><strong>${escapeHtml(item.name)}</strong></div><div class=\"muted\">${escapeHtml(item.id)}</div>`; row.addEventListener('click', () => { input.value = item.name; container.style.display = 'none'; }); container.appendChild(row); }); container.style.display = 'block'; }\n" +
                "        function attachAutocomplete(inputId, sugId) {\n" +
                "            const input = document.getElementById(inputId), sug = document.getElementById(sugId);\n" +
                "            input.addEventListener('input', () => { const q = input.value.trim().toLowerCase(); if (!q) { sug.style.display = 'none'; return; } const list = buildStationList().filter(it => it.name.toLowerCase().includes(q) || it.id.toLowerCase().includes(q)); showSuggestions(sug, input, list); });\n" +
                "            input.addEventListener('blur', () => setTimeout(() => { sug.style.display = 'none'; }, 150));\n" +
                "            input.addEventListener('focus', () => { const q = input.value.trim().toLowerCase(); if (!q) { sug.style.display = 'none'; return; } const list = buildStationList().filter(it => it.name.toLowerCase().includes(q) || it.id.toLowerCase().includes(q)); showSuggestions(sug, input, list); });\n" +
                "        }\n" +
                "\n" +
                "        /* 遅延検出（以前と同様） */\n" +
                "        function detectDelayedRoutesFromDelays(delays) {\n" +
                "            const delayedRoutes = new Set();\n" +
                "            if (!Array.isArray(delays) || delays.length === 0) return delayedRoutes;\n" +
                "            const routeNamesJP = routeMeta.map(r => (r.name || '').split('|')[0]);\n" +
                "            delays.forEach(d => {\n" +
                "                if (!d || (typeof d.delay === 'undefined')) return;\n" +
                "                const sec = Number(d.delay) / 20;\n" +
                "                if (!Number.isFinite(sec)) return;\n" +
                "                if (sec < 60) return;\n" +
                "                const dname = String(d.name || '');\n" +
                "                routeNamesJP.forEach((rname, idx) => { if (rname && dname.indexOf(rname) !== -1) delayedRoutes.add(idx); });\n" +
                "            });\n" +
                "            return delayedRoutes;\n" +
                "        }\n" +
                "\n" +
                "        /* パス探索（blocked サポート）: 省略せず包含（前と同じ） */\n" +
                "        function findRouteDetailedWithBlocked(startId, targetId, blockedRoutesSet) {\n" +
                "            if (!lastData) return null;\n" +
                "            if (!stationPositions[startId] || !stationPositions[targetId]) return null;\n" +
                "            if (startId === targetId) return { transfers: 0, steps: 0, stations: [startId], segments: [] };\n" +
                "            const routeAdj = routeStationIds.map(ids => { const m = {}; ids.forEach((id, i) => { m[id] = []; if (i > 0) m[id].push(ids[i - 1]); if (i < ids.length - 1) m[id].push(ids[i + 1]); }); return m; });\n" +
                "            const routesAtStation = {}; routeStationIds.forEach((ids, idx) => ids.forEach(id => { (routesAtStation[id] || (routesAtStation[id] = [])).push(idx); }));\n" +
                "            const pq = []; function push(qitem) { pq.push(qitem); pq.sort((a, b) => (a.transfers - b.transfers) || (a.steps - b.steps)); }\n" +
                "            const visited = new Set(); const parent = new Map();\n" +
                "            const startRoutes = (routesAtStation[startId] || []).filter(r => !blockedRoutesSet.has(r));\n" +
                "            if (startRoutes.length === 0) return null;\n" +
                "            startRoutes.forEach(ridx => { const key = startId + '|' + ridx; push({ station: startId, route: ridx, transfers: 0, steps: 0, key }); parent.set(key, { prevKey: null, action: 'start', station: startId, route: ridx, transfers: 0, steps: 0 }); });\n" +
                "            let goalKey = null, goalMeta = null;\n" +
                "            while (pq.length > 0) {\n" +
                "                const cur = pq.shift(); const { station, route, transfers, steps, key } = cur;\n" +
                "                if (visited.has(key)) continue;\n" +
                "                visited.add(key);\n" +
                "                if (station === targetId) { goalKey = key; goalMeta = { transfers, steps }; break; }\n" +
                "                const neighs = (routeAdj[route] && routeAdj[route][station]) ? routeAdj[route][station] : [];\n" +
                "                neighs.forEach(nst => { const nkey = nst + '|' + route; if (visited.has(nkey)) return; if (!parent.has(nkey)) parent.set(nkey, { prevKey: key, action: 'move', station: nst, route, transfers, steps: steps + 1 }); push({ station: nst, route, transfers, steps: steps + 1, key: nkey }); });\n" +
                "                const avail = (routesAtStation[station] || []).filter(r => !blockedRoutesSet.has(r));\n" +
                "                avail.forEach(ridx => { if (ridx === route) return; const nkey = station + '|' + ridx; if (visited.has(nkey)) return; if (!parent.has(nkey)) parent.set(nkey, { prevKey: key, action: 'switch', station, route: ridx, transfers: transfers + 1, steps }); push({ station, route: ridx, transfers: transfers + 1, steps, key: nkey }); });\n" +
                "            }\n" +
                "            if (!goalKey) return null;\n" +
                "            const chain = []; let cur = goalKey;\n" +
                "            while (cur) {\n" +
                "                const e = parent.get(cur); if (!e) break; chain.push({ key: cur, ...e }); cur = e.prevKey;\n" +
                "            }\n" +
                "            chain.reverse();\n" +
                "            const stationsSeq = []; chain.forEach(s => { if (stationsSeq.length === 0 || stationsSeq[stationsSeq.length - 1] !== s.station) stationsSeq.push(s.station); });\n" +
                "            const segments = []; let curRoute = chain[0].route, segStations = [chain[0].station];\n" +
                "            for (let i = 1; i < chain.length; i++) {\n" +
                "                const s = chain[i];\n" +
                "                if (s.route === curRoute) {\n" +
                "                    if (segStations[segStations.length - 1] !== s.station) segStations.push(s.station);\n" +
                "                } else {\n" +
                "                    segments.push({ routeIdx: curRoute, routeName: routeMeta[curRoute] ? routeMeta[curRoute].name : '', stations: segStations.slice() });\n" +
                "                    curRoute = s.route; segStations = [s.station];\n" +
                "                }\n" +
                "            }\n" +
                "            segments.push({ routeIdx: curRoute, routeName: routeMeta[curRoute] ? routeMeta[curRoute].name : '', stations: segStations.slice() });\n" +
                "            return { transfers: goalMeta.transfers, steps: goalMeta.steps, stations: stationsSeq, segments };\n" +
                "        }\n" +
                "\n" +
                "        /* 判定ユーティリティ:\n" +
                "           arrival レコードが指定 segment (segRouteIdx) を通るかどうかを判定する。\n" +
                "           基本は arrival.color == routeMeta.color を最優先に確認。次に route name 部分一致。\n" +
                "        */\n" +
                "        function arrivalLikelyCoversSegment(arrival, segRouteIdx) {\n" +
                "            if (!arrival || typeof arrival !== 'object') return false;\n" +
                "            const routeInfo = routeMeta[segRouteIdx];\n" +
                "            if (!routeInfo) return true; // 不明なら許可（保守的に）\n" +
                "            try {\n" +
                "                if (typeof arrival.color !== 'undefined' && Number(arrival.color) === Number(routeInfo.color)) return true;\n" +
                "            } catch (e) { }\n" +
                "            const routeJP = (routeInfo.name || '').split('|')[0];\n" +
                "            if (routeJP && arrival.name && arrival.name.indexOf(routeJP) !== -1) return true;\n" +
                "            // arrival.route (文字列) fromInput\n" +
                "            if (routeJP && arrival.route && arrival.route.indexOf(routeJP) !== -1) return true;\n" +
                "            // 最終手段：destination 名が segment 内の駅名に含まれている等（省略）\n" +
                "            return false;\n" +
                "        }\n" +
                "\n" +
                "        /* performSearchAndShow: 検索 -> 通常/遅延回避経路提示 -> 選択ボタン -> showBoardingSelectionsAndHighlight へ */\n" +
                "        async function performSearchAndShow(fromQ, toQ) {\n" +
                "            hideSearchInfoAndLoadingText(); highlightLayer.clearLayers(); restoreRouteStyles(); showMsg('');\n" +
                "            if (!lastData) { showMsg('先にデータを読み込んでください'); return; }\n" +
                "            function resolve(q) { if (stationPositions[q]) return q; const lower = q.toLowerCase(); for (const [id, p] of Object.entries(stationPositions)) if (id.toLowerCase() === lower) return id; for (const [id, p] of Object.entries(stationPositions)) if ((p.name || '').toLowerCase().includes(lower)) return id; return null; }\n" +
                "            const fromId = resolve(fromQ), toId = resolve(toQ);\n" +
                "            if (!fromId || !toId) { showMsg('駅が見つかりません。部分一致で試してください'); return; }\n" +
                "\n" +
                "            await fetchDelays();\n" +
                "            const delayedRoutesSet = detectDelayedRoutesFromDelays(lastDelays);\n" +
                "            const normal = findRouteDetailedWithBlocked(fromId, toId, new Set());\n" +
                "            const avoiding = findRouteDetailedWithBlocked(fromId, toId, delayedRoutesSet);\n" +
                "\n" +
                "            const info = document.getElementById('searchInfo'); info.style.display = 'block';\n" +
                "            let html = `<strong>検索結果</strong><div class=\"muted\">出発: ${escapeHtml(fromQ)} / 到着: ${escapeHtml(toQ)}</div>`;\n" +
                "            if (normal) {\n" +
                "                html += `<div class=\"result-block\"><div class=\"section-title\">通常経路 — 乗換: ${normal.transfers} 回, 駅数: ${normal.stations.length}</div>`;\n" +
                "                normal.segments.forEach((seg, i) => html += `<div class=\"muted\">区間 ${i + 1}: ${escapeHtml(seg.routeName)} — 駅数: ${seg.stations.length}</div>`);\n" +
                "                html += `<div style=\"margin-top:8px;\"><button id=\"selectNormalBtn\">この経路を選択して乗車候補を取得</button></div></div>`;\n" +
                "            } else html += `<div class=\"result-block\"><strong>通常経路が見つかりません</strong></div>`;\n" +
                "            if (avoiding) {\n" +
                "                const same = JSON.stringify(avoiding.stations) === JSON.stringify(normal ? normal.stations : null);\n" +
                "                html += `<div class=\"result-block\"><div class=\"section-title\">遅延回避経路${same ? '（通常経路と同じ）' : ''}</div>`;\n" +
                "                if (!same) { html += `<div class=\"muted\">乗換: ${avoiding.transfers} 回, 駅数: ${avoiding.stations.length}</div>`; avoiding.segments.forEach((seg, i) => html += `<div class=\"muted\">区間 ${i + 1}: ${escapeHtml(seg.routeName)} — 駅数: ${seg.stations.length}</div>`); }\n" +
                "                html += `<div style=\"margin-top:8px;\"><button id=\"selectAvoidBtn\">遅延回避経路を選択して乗車候補を取得</button></div></div>`;\n" +
                "            } else html += `<div class=\"result-block\"><strong>遅延回避経路が見つかりません</strong></div>`;\n" +
                "            info.innerHTML = html;\n" +
                "\n" +
                "            if (normal) document.getElementById('selectNormalBtn').addEventListener('click', () => showBoardingSelectionsAndHighlightWithAutoAdjust(normal));\n" +
                "            if (avoiding) document.getElementById('selectAvoidBtn').addEventListener('click', () => showBoardingSelectionsAndHighlightWithAutoAdjust(avoiding));\n" +
                "            if (normal) {\n" +
                "                const active = new Set(normal.segments.map(s => s.routeIdx));\n" +
                "                dimNonActiveRoutes(active);\n" +
                "                highlightPath(normal);\n" +
                "            } else restoreRouteStyles();\n" +
                "        }\n" +
                "\n" +
                "        /* highlightPath */\n" +
                "        function highlightPath(path) {\n" +
                "            highlightLayer.clearLayers();\n" +
                "            path.segments.forEach(seg => {\n" +
                "                const latlngs = seg.stations.map(id => { const p = stationPositions[id]; return p ? [-p.z, p.x] : null }).filter(Boolean);\n" +
                "                if (latlngs.length >= 2) {\n" +
                "                    const color = (routeMeta[seg.routeIdx] ? intToHexColor(routeMeta[seg.routeIdx].color) : '#f00');\n" +
                "                    L.polyline(latlngs, { color, weight: 8, opacity: 0.95 }).addTo(highlightLayer);\n" +
                "                }\n" +
                "                seg.stations.forEach(id => {\n" +
                "                    const p = stationPositions[id];\n" +
                "                    if (p) L.circleMarker([-p.z, p.x], { radius: 7, weight: 1, fillOpacity: 1, fillColor: p.color ? intToHexColor(p.color) : '#fff', color: '#333' }).addTo(highlightLayer);\n" +
                "                });\n" +
                "            });\n" +
                "            const group = L.featureGroup(highlightLayer.getLayers());\n" +
                "            if (group.getLayers().length) map.fitBounds(group.getBounds().pad(0.2));\n" +
                "        }\n" +
                "\n" +
                "        /* ========== ここが本体：自動乗車駅調整付きの boarding 選択 ==========\n" +
                "           - path の各 segment について、\n" +
                "             1) segment.stations[0]（予定乗車駅）で arrivals を取得\n" +
                "             2) 到着候補の中に arrivalLikelyCoversSegment を満たす列車があれば OK -> 選択肢提示\n" +
                "             3) なければ segment 内で順に次駅へ進み、そこで同様に取得 -> 見つかれば乗車駅をその駅に変更（ユーザーへ明示）\n" +
                "             4) 見つからなければ警告して手動選択に委ねる\n" +
                "        */\n" +
                "        async function showBoardingSelectionsAndHighlightWithAutoAdjust(path) {\n" +
                "            hideSearchInfoAndLoadingText();\n" +
                "            highlightLayer.clearLayers();\n" +
                "            const active = new Set(path.segments.map(s => s.routeIdx));\n" +
                "            dimNonActiveRoutes(active);\n" +
                "            highlightPath(path);\n" +
                "\n" +
                "            // original boarding points\n" +
                "            const boardingStations = path.segments.map(seg => seg.stations[0]);\n" +
                "            // We'll attempt to adjust per segment\n" +
                "            const adjustedBoardings = []; // array of { origStation, chosenStation, reason, candidatesArrivals }\n" +
                "            const base = getBaseFromJsonUrl();\n" +
                "\n" +
                "            let allDuration = 0;\n" +
                "            let failed = 0;\n" +
                "            for (let si = 0; si < path.segments.length; si++) {\n" +
                "                const seg = path.segments[si];\n" +
                "                const segStations = seg.stations; // ordered along segment\n" +
                "                let foundStation = null; let foundArrivals = null; let reason = '';\n" +
                "                const routeSearchList = [];\n" +
                "                let totalDuration = 0;\n" +
                "                for (let k = 0; k < segStations.length - 1; k++) {\n" +
                "                    console.log(\"segStations len: \"+ segStations.length);\n" +
                "                    const candidateStationA = segStations[k];\n" +
                "                    const candidateStationB = segStations[k+1];\n" +
                "                    \n" +
                "                    const txt_routes = await fetchText(base + `/route?dimension=0&startStation=${encodeURIComponent(candidateStationA)}&endStation=${encodeURIComponent(candidateStationB)}`);\n" +
                "                    const arr = safeParseJSON(txt_routes);\n" +
                "                    try {\n" +
                "                        arr.directions.forEach(x => {\n" +
                "                            console.log(x.duration);\n" +
                "                            console.log(x.station.name);\n" +
                "                            totalDuration += x.duration;\n" +
                "                            if (x.route && x.route.wait) totalDuration += x.route.wait;\n" +
                "                        })\n" +
                "                    } catch(e) {\n" +
                "                        console.error(e);\n" +
                "                        failed++;\n" +
                "                    }\n" +
                "                }\n" +
                "                console.log(`Total: ${totalDuration / 50 / 60} min.`);\n" +
                "                allDuration += totalDuration;\n" +
                "                // search from segStations[0] forward within segment for a station that has arrival candidates covering segment\n" +
                "                for (let k = 0; k < segStations.length; k++) {\n" +
                "                    console.log(\"segStations len: \"+ segStations.length);\n" +
                "                    const candidateStationA = segStations[k];\n" +
                "                    const candidateStationB = segStations[k+1];\n" +
                "                    try {\n" +
                "                        const txt = await fetchText(base + '/arrivals?worldIndex=0&stationId=' + encodeURIComponent(candidateStationA));\n" +
                "                        const arr = safeParseJSON(txt);\n" +
                "                        if (Array.isArray(arr) && arr.length > 0) {\n" +
                "                            // filter arrivals that likely cover this segment (using color/name heuristics)\n" +
                "                            const valid = arr.filter(a => arrivalLikelyCoversSegment(a, seg.routeIdx));\n" +
                "                            if (valid.length > 0) {\n" +
                "                                // choose candidateStation as boarding\n" +
                "                                foundStation = candidateStationA;\n" +
                "                                foundArrivals = arr.sort((a, b) => (a.arrival || 0) - (b.arrival || 0)); // keep full list for user selection\n" +
                "                                reason = (k === 0) ? '始発/乗換駅から出る列車が確認できました' : `乗車駅を自動で ${stationPositions[candidateStationA].name} に変更しました（候補列車がここから出ています）`;\n" +
                "                                break;\n" +
                "                            }\n" +
                "                        }\n" +
                "                    } catch (e) {\n" +
                "                        console.error(e);\n" +
                "                        failed++;\n" +
                "                        // continue searching\n" +
                "                    }\n" +
                "                }\n" +
                "                if (!foundStation) {\n" +
                "                    // No station inside segment had candidate trains that clearly cover the segment\n" +
                "                    // Fallback: try original station and accept whatever arrivals exist (if any) but mark warning\n" +
                "                    const orig = segStations[0];\n" +
                "                    try {\n" +
                "                        const txt = await fetchText(base + '/arrivals?worldIndex=0&stationId=' + encodeURIComponent(orig));\n" +
                "                        const arr = safeParseJSON(txt);\n" +
                "                        foundStation = orig; foundArrivals = Array.isArray(arr) ? arr.sort((a, b) => (a.arrival || 0) - (b.arrival || 0)) : [];\n" +
                "                        reason = '区間内で区間を確実に通る列車が見つかりませんでした。手動選択をお願いします。';\n" +
                "                    } catch (e) {\n" +
                "                        foundStation = orig; foundArrivals = []; reason = '到着情報取得失敗（手動選択）';\n" +
                "                    }\n" +
                "                }\n" +
                "                adjustedBoardings.push({ origStation: seg.stations[0], chosenStation: foundStation, reason, candidatesArrivals: foundArrivals, segIdx: si, allDuration});\n" +
                "            }\n" +
                "            console.log(`allDuration: ${allDuration / 50 / 60} min.`);\n" +
                "\n" +
                "            // Build UI: show adjusted boarding points and selects\n" +
                "            const info = document.getElementById('searchInfo'); info.style.display = 'block';\n" +
                "            let html = `<strong>乗車候補を選択してください（自動で乗車駅を調整済み）</strong><div class=\"muted\">自動変更があった場合は理由を表示します。</div>`;\n" +
                "            adjustedBoardings.forEach((b, i) => {\n" +
                "                const pname = stationPositions[b.chosenStation] ? stationPositions[b.chosenStation].name : b.chosenStation;\n" +
                "                html += `<div class=\"result-block\" id=\"boarding-${i}\"><div class=\"section-title\">区間 ${i + 1} 開始: ${escapeHtml(pname)}</div><div class=\"muted\">${escapeHtml(b.reason)}</div><div id=\"boarding-list-${i}\">到着候補を取得中...</div></div>`;\n" +
                "            });\n" +
                "            html += `<div>所要時間: ${Math.floor(allDuration / 20 / 60)}分 失敗数: ${failed}</div>`\n" +
                "            html += `<div style=\"margin-top:8px;\"><button id=\"confirmPlanBtn\">選択を確定してプラン表示</button></div>`;\n" +
                "            info.innerHTML = html;\n" +
                "\n" +
                "            // populate selects\n" +
                "            for (let i = 0; i < adjustedBoardings.length; i++) {\n" +
                "                const b = adjustedBoardings[i];\n" +
                "                const listDiv = document.getElementById(`boarding-list-${i}`);\n" +
                "                const arrivals = b.candidatesArrivals || [];\n" +
                "                if (!Array.isArray(arrivals) || arrivals.length === 0) {\n" +
                "                    listDiv.innerHTML = `<div class=\"muted\">到着候補が見つかりません（手動で選択してください）</div>`;\n" +
                "                    continue;\n" +
                "                }\n" +
                "                // build select with arrivals\n" +
                "                const sel = document.createElement('select'); sel.className = 'train-select';\n" +
                "                sel.innerHTML = `<option value=\"\">-- 列車を選択 --</option>`;\n" +
                "                arrivals.forEach(it => {\n" +
                "                    const t = (it.arrival && !isNaN(Number(it.arrival))) ? new Date(Number(it.arrival)).toLocaleString() : '--';\n" +
                "                    const opt = document.createElement('option'); opt.value = JSON.stringify(it);\n" +
                "                    opt.text = `${t} — ${it.name || ''} → ${it.destination || ''}`;\n" +
                "                    sel.appendChild(opt);\n" +
                "                });\n" +
                "                listDiv.innerHTML = '';\n" +
                "                const note = document.createElement('div'); note.className = 'muted'; note.textContent = '列車を選択してください（乗車・乗換毎）';\n" +
                "                listDiv.appendChild(note); listDiv.appendChild(sel);\n" +
                "            }\n" +
                "\n" +
                "            // confirm handler\n" +
                "            document.getElementById('confirmPlanBtn').onclick = () => {\n" +
                "                const selections = [];\n" +
                "                let allSelected = true;\n" +
                "                adjustedBoardings.forEach((b, i) => {\n" +
                "                    const sel = document.querySelector(`#boarding-${i} select`);\n" +
                "                    const val = sel ? sel.value : '';\n" +
                "                    if (!val) allSelected = false;\n" +
                "                    selections.push({ stationId: b.chosenStation, train: val ? JSON.parse(val) : null, reason: b.reason });\n" +
                "                });\n" +
                "                if (!allSelected) {\n" +
                "                    if (!confirm('未選択の区間があります。続行しますか？')) return;\n" +
                "                }\n" +
                "                let summary = `<strong>確定プラン</strong><div class=\"muted\">出発: ${escapeHtml(adjustedBoardings.length ? stationPositions[adjustedBoardings[0].chosenStation].name : '')}</div>`;\n" +
                "                selections.forEach((s, i) => {\n" +
                "                    summary += `<div class=\"result-block\"><div><strong>区間 ${i + 1} — ${escapeHtml(stationPositions[s.stationId].name)}</strong></div>`;\n" +
                "                    summary += `<div class=\"muted\">調整理由: ${escapeHtml(s.reason)}</div>`;\n" +
                "                    if (s.train) {\n" +
                "                        const it = s.train;\n" +
                "                        const t = (it.arrival && !isNaN(Number(it.arrival))) ? new Date(Number(it.arrival)).toLocaleString() : '--';\n" +
                "                        summary += `<div class=\"muted\">乗車列車: ${escapeHtml(it.name || '')} → ${escapeHtml(it.destination || '')} / 発時刻: ${t}</div>`;\n" +
                "                        if (typeof it.delay !== 'undefined') { const sec = Number(it.delay) / 20; summary += `<div class=\"muted\">遅延: ${formatDelaySeconds(sec)}</div>`; }\n" +
                "                    } else summary += `<div class=\"muted\">列車未選択</div>`;\n" +
                "                    summary += `</div>`;\n" +
                "                });\n" +
                "                const info = document.getElementById('searchInfo');\n" +
                "                info.innerHTML = summary;\n" +
                "                targetStationInput = 2;\n" +
                "            };\n" +
                "        }\n" +
                "\n" +
                "        /* UI wiring */\n" +
                "        document.getElementById('fetchBtn').addEventListener('click', async () => {\n" +
                "            showMsg('');\n" +
                "            targetStationInput = 0;\n" +
                "            const url = document.getElementById('jsonUrl').value.trim(); if (!url) { showMsg('URL を入力してください'); return; }\n" +
                "            try { const txt = await fetchText(url+\"/data\"); const parsed = safeParseJSON(txt); if (!parsed) { showMsg('JSON パース失敗'); return; } drawFromData(parsed); showMsg(''); } catch (e) { console.error(e); showMsg('取得失敗: ' + (e.message || e)); }\n" +
                "        });\n" +
                "        attachAutocomplete('fromInput', 'fromSug'); attachAutocomplete('toInput', 'toSug');\n" +
                "        document.getElementById('clearBtn').addEventListener('click', () => clearAll());\n" +
                "        document.getElementById(\"clearHighlightBtn\").addEventListener(\"click\", () => {\n" +
                "            highlightLayer.clearLayers();\n" +
                "            restoreRouteStyles();\n" +
                "            hideSearchInfo();\n" +
                "            targetStationInput = 0;\n" +
                "        });\n" +
                "\n" +
                "        document.getElementById(\"searchBtn\").addEventListener(\"click\", async () => {\n" +
                "            const fromQ = document.getElementById(\"fromInput\").value.trim(),\n" +
                "                toQ = document.getElementById(\"toInput\").value.trim();\n" +
                "            if (!fromQ || !toQ) {\n" +
                "                showMsg(\"出発・到着を入力してください\");\n" +
                "                return;\n" +
                "            }\n" +
                "            targetStationInput = 1;\n" +
                "            await performSearchAndShow(fromQ, toQ);\n" +
                "        });\n" +
                "\n" +
                "\n" +
                "        /* attachAutocomplete */\n" +
                "        function attachAutocomplete(inputId, sugId) {\n" +
                "            const input = document.getElementById(inputId), sug = document.getElementById(sugId);\n" +
                "            input.addEventListener('input', () => { const q = input.value.trim().toLowerCase(); if (!q) { sug.style.display = 'none'; return; } const list = buildStationList().filter(it => it.name.toLowerCase().includes(q) || it.id.toLowerCase().includes(q)); showSuggestions(sug, input, list); });\n" +
                "            input.addEventListener('blur', () => setTimeout(() => { sug.style.display = 'none'; }, 150));\n" +
                "            input.addEventListener('focus', () => { const q = input.value.trim().toLowerCase(); if (!q) { sug.style.display = 'none'; return; } const list = buildStationList().filter(it => it.name.toLowerCase().includes(q) || it.id.toLowerCase().includes(q)); showSuggestions(sug, input, list); });\n" +
                "        }\n" +
                "\n" +
                "    </script>\n" +
                "    <script>\n" +
                "        /**\n" +
                "         * PNG画像を指定色に変換して dataURL を返す\n" +
                "         *\n" +
                "         * @param {string} imageUrl - 元画像のURL\n" +
                "         * @param {string} colorHex - \"#ff0000\" 形式\n" +
                "         * @returns {Promise<string>} data:image/png;base64,...\n" +
                "         */\n" +
                "        function recolorPngToDataUrl(imageUrl, colorHex) {\n" +
                "            return new Promise((resolve, reject) => {\n" +
                "                const img = new Image();\n" +
                "                img.crossOrigin = \"anonymous\"; // Leaflet + CORS対策\n" +
                "                img.src = imageUrl;\n" +
                "\n" +
                "                img.onload = () => {\n" +
                "                    const canvas = document.createElement(\"canvas\");\n" +
                "                    canvas.width = img.width;\n" +
                "                    canvas.height = img.height;\n" +
                "\n" +
                "                    const ctx = canvas.getContext(\"2d\");\n" +
                "                    ctx.drawImage(img, 0, 0);\n" +
                "\n" +
                "                    const imageData = ctx.getImageData(0, 0, canvas.width, canvas.height);\n" +
                "                    const data = imageData.data;\n" +
                "\n" +
                "                    const r = parseInt(colorHex.slice(1, 3), 16);\n" +
                "                    const g = parseInt(colorHex.slice(3, 5), 16);\n" +
                "                    const b = parseInt(colorHex.slice(5, 7), 16);\n" +
                "\n" +
                "                    for (let i = 0; i < data.length; i += 4) {\n" +
                "                        const alpha = data[i + 3];\n" +
                "                        if (alpha === 0) continue;\n" +
                "\n" +
                "                        data[i]     = r;\n" +
                "                        data[i + 1] = g;\n" +
                "                        data[i + 2] = b;\n" +
                "                    }\n" +
                "\n" +
                "                    ctx.putImageData(imageData, 0, 0);\n" +
                "                    resolve(canvas.toDataURL(\"image/png\"));\n" +
                "                };\n" +
                "\n" +
                "                img.onerror = reject;\n" +
                "            });\n" +
                "        }\n" +
                "\n" +
                "    </script>\n" +
                "    <script>\n" +
                "\n" +
                "    const trainMarkers = new Map();\n" +
                "    const iconUrl = recolorPngToDataUrl(\"train.png\", \"#000000\");\n" +
                "    const trainIcon = iconUrl.then(url => L.icon({\n" +
                "        iconUrl: url,   // 既存アイコンがなければ適当な画像\n" +
                "        iconSize: [24, 24],\n" +
                "        iconAnchor: [12, 12]\n" +
                "    }));\n" +
                "    async function updateTrainMarkers() {\n" +
                "        const baseURL = getBaseFromJsonUrl().replace(\"/data\", \"\");\n" +
                "        const json = JSON.parse(await fetchText(`${baseURL}/trainPositions`));\n" +
                "        const icon = await trainIcon;\n" +
                "\n" +
                "        const aliveIds = new Set();\n" +
                "\n" +
                "        for (const [trainId, posStr] of Object.entries(json.trainPositions)) {\n" +
                "            console.log(trainId, posStr);\n" +
                "            let pos = posStr;\n" +
                "\n" +
                "            const [x, y, z] = pos;\n" +
                "\n" +
                "            // ★ 重要 ★\n" +
                "            // Leafletは [lat, lng] なので、座標対応はここで決める\n" +
                "            const latlng = L.latLng(-z, x); \n" +
                "            // ↑ 仮対応：\n" +
                "            // x → 経度, z → 緯度\n" +
                "            // もし違えばここだけ直せばOK\n" +
                "\n" +
                "            aliveIds.add(trainId);\n" +
                "\n" +
                "            if (trainMarkers.has(trainId)) {\n" +
                "                // 既存マーカーを移動\n" +
                "                trainMarkers.get(trainId).setLatLng(latlng);\n" +
                "            } else {\n" +
                "                // 新規マーカー\n" +
                "                const marker = L.marker(latlng, {\n" +
                "                    icon: icon\n" +
                "                }).addTo(map);\n" +
                "\n" +
                "                marker.bindPopup(`Train ID:<br>${escapeHtml(trainId)}`);\n" +
                "                trainMarkers.set(trainId, marker);\n" +
                "            }\n" +
                "        }\n" +
                "\n" +
                "        // 消えた列車を削除\n" +
                "        for (const [id, marker] of trainMarkers.entries()) {\n" +
                "            if (!aliveIds.has(id)) {\n" +
                "                map.removeLayer(marker);\n" +
                "                trainMarkers.delete(id);\n" +
                "            }\n" +
                "        }\n" +
                "    }\n" +
                "    </script>\n" +
                "    <script>\n" +
                "    updateTrainMarkers();\n" +
                "    setInterval(updateTrainMarkers, 3000);\n" +
                "    </script>\n" +
                "\n" +
                "</body>\n" +
                "\n" +
                "</html>\n");
    }
}
